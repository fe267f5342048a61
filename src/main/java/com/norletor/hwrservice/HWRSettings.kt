/*
 * Keeps the handwriting locale in private shared preferences and mirrors it in a state flow, so
 * remote listeners hear each change. setCurrentLocale persists the value first and then updates
 * the flow. Reads come from preferences, with en_US as the fallback. Listener collection runs in
 * the scope passed in.
 */
package com.norletor.hwrservice

import android.content.Context
import android.os.RemoteException
import androidx.core.content.edit
import com.norletor.commonframework.handwritingrecognition.HWRLocale
import com.norletor.commonframework.handwritingrecognition.service.IHWRCurrentLocaleListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRListenerHandler
import com.norletor.hwrservice.utils.runSafeListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

private const val preferencesCurrentLocaleKey = "hwr_current_locale"

const val preferencesKey = "hwr_settings"

val defaultLocale = HWRLocale.en_US

internal class HWRSettings(context: Context, private val scope: CoroutineScope) {

    private val sharedPreferences = context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE)

    /**
     * Starts at the stored locale, so listeners see the current one until setCurrentLocale
     * changes it.
     */
    private val currentLocale: MutableStateFlow<String> = MutableStateFlow(getCurrentLocale())

    fun setDefaultLocale() {
        setCurrentLocale(defaultLocale.name)
    }

    fun setCurrentLocale(locale: String) {
        // Skipping an unchanged locale avoids a redundant write, and the state flow would not
        // re-emit an equal value anyway.
        if (locale == getCurrentLocale()) return

        sharedPreferences.edit {
            putString(preferencesCurrentLocaleKey, locale)
        }

        currentLocale.value = locale
    }

    /**
     * Because the default is non-null, an absent key yields en_US.
     */
    fun getCurrentLocale(): String = sharedPreferences.getString(preferencesCurrentLocaleKey, defaultLocale.name)!!

    @Throws(RemoteException::class)
    fun addCurrentLocaleListener(listener: IHWRCurrentLocaleListener): IHWRListenerHandler {
        // Each listener first receives the current locale, then each later change.
        return scope.runSafeListener(listener.asBinder()) {
            currentLocale.filterNotNull().collect {
                listener.onChange(it)
            }
        }
    }

}
