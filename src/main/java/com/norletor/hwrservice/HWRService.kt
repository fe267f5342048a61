/*
 * Binds clients to a handwriting-recognition binder chosen by user type. onBind derives a shared
 * iink folder from the app's external files directory, then returns a guest or signed-in binder,
 * and both share one main-thread scope. Destroying the service cancels that scope.
 */
package com.norletor.hwrservice

import android.app.Service
import android.content.ContentResolver
import android.content.Intent
import android.os.IBinder
import android.provider.Settings
import com.norletor.smartid.client.SmartIdUserClient
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import timber.log.Timber

private const val sharedFolder = "obb/SMART/shared/iink"

class HWRService : Service() {

    private val scope = MainScope()

    override fun onBind(intent: Intent?): IBinder? {
        Timber.d("onBind HWRService")

        // When external storage is unavailable this is null, which leaves baseDir null and makes
        // the bind fail below.
        val externalFilesDir = applicationContext.getExternalFilesDir(null)
        Timber.d("External files dir is: $externalFilesDir")

        // The shared folder sits under the storage root's obb directory, three levels above the app's files dir
        val baseDir = externalFilesDir?.parentFile?.parentFile?.parentFile?.let { File("${it.path}/$sharedFolder") }
        Timber.d("Base folder is: $baseDir")

        if (baseDir == null) {
            Timber.e("Unable to get the root folder")
            return null
        }

        return when (SmartIdUserClient.IsGuestUser(applicationContext)) {
            true -> HWRGuestUserService(applicationContext, baseDir, scope, isDeveloperOrTester(contentResolver))
            false -> HWRSignedInUserService(applicationContext, scope, baseDir)
        }
    }

    // Ends the binders' coroutines and listeners with the service.
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Any nonzero development-settings value counts as developer mode, and an absent setting reads
     * as 0.
     */
    private fun isDeveloperOrTester(contentResolver: ContentResolver): Boolean =
        Settings.Secure.getInt(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0

}
