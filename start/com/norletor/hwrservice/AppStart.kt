// The start: runs the app in Robolectric as Android would, with the download server stand-in on
// loopback, and prints what the screen shows. The host's part is the service's onBind answer
// handed to the connection that binds HWRService.
package com.norletor.hwrservice

import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norletor.hwrservice.databinding.LocaleViewholderBinding
import com.norletor.hwrservice.databinding.LogViewholderBinding
import com.norletor.hwrservice.stubs.DownloadServer
import com.norletor.hwrservice.ui.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        System.setProperty("hwr.download.url", DownloadServer().url)
        val screen = openScreen()
        screen.localeRows().forEach { println("locale: $it") }
        screen.logRows().forEach { println("log: $it") }
    }
}

val serviceIntent: Intent = Intent().setClassName("com.norletor.hwrservice", "com.norletor.hwrservice.HWRService")

/**
 * Creates HWRService and hands its onBind answer to whoever binds serviceIntent.
 */
fun bindService(): IBinder {
    val binder = Robolectric.buildService(HWRService::class.java, serviceIntent).create().get().onBind(serviceIntent)!!
    shadowOf(RuntimeEnvironment.getApplication())
        .setComponentNameAndServiceForBindServiceForIntent(serviceIntent, serviceIntent.component, binder)
    return binder
}

/**
 * Opens MainActivity through create, start and resume, and waits until it shows every locale.
 */
fun openScreen(): MainActivity {
    bindService()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleUntil { activity.localeRows().size == activity.localesViewAdapter.itemCount && activity.localeRows().isNotEmpty() }
    return activity
}

/**
 * Runs the main looper, moving its clock on, until the condition holds.
 */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

private fun RecyclerView.rows(): List<View> =
    (0 until (adapter?.itemCount ?: 0)).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }

private fun shown(vararg views: TextView) =
    views.filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }.joinToString(" | ") { it.text }

/**
 * Each locale row's visible texts and buttons.
 */
fun MainActivity.localeRows(): List<String> = findViewById<RecyclerView>(R.id.localesList)!!.rows().map {
    with(LocaleViewholderBinding.bind(it)) {
        shown(localeName, localeVersion, localeStatus, localeSize, localeDefault, btInstall, btUninstall, btSetDefautlLocale)
    }
}

/**
 * Each log row's message, newest first.
 */
fun MainActivity.logRows(): List<String> = findViewById<RecyclerView>(R.id.logsList)!!.rows().map {
    LogViewholderBinding.bind(it).message.text.toString()
}
