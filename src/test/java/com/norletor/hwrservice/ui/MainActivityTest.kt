/*
 * Drives MainActivity through Robolectric and checks what its two lists show. Each test opens the
 * screen against a newly bound service, clicks buttons found in locale rows, and reads rows back
 * as their visible texts joined with " | ". The activity reaches the service through the
 * HWRServiceClient singleton, which setUp resets by reflection so each test gets a client for its
 * own service. Log messages and row changes are polled with idleUntil, since they arrive after the
 * click.
 */
package com.norletor.hwrservice.ui

import android.graphics.Color
import android.view.View
import com.norletor.commonframework.handwritingrecognition.InstallationStatus
import com.norletor.commonframework.handwritingrecognition.LocaleStatus
import com.norletor.hwrservice.HWRServiceClient
import com.norletor.hwrservice.HWRServiceClientFactory
import com.norletor.hwrservice.R
import com.norletor.hwrservice.databinding.LocaleViewholderBinding
import com.norletor.hwrservice.databinding.LogViewholderBinding
import com.norletor.hwrservice.downloadServer
import com.norletor.hwrservice.idleUntil
import com.norletor.hwrservice.localeRows
import com.norletor.hwrservice.logRows
import com.norletor.hwrservice.models.Log
import com.norletor.hwrservice.openScreen
import com.norletor.hwrservice.stoppedServerUrl
import com.norletor.hwrservice.utils.SingletonHolder
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        System.setProperty("hwr.download.url", downloadServer.url)
        // Each test binds a new service, so the client singleton starts over
        for ((name, value) in listOf("instance" to null, "creator" to HWRServiceClientFactory)) {
            // getInstance(arg) clears creator after its first use, so setting only instance to
            // null would make the next call fail on creator!!; both fields go back, and they are
            // read from SingletonHolder, where they are declared.
            SingletonHolder::class.java.getDeclaredField(name).apply { isAccessible = true }.set(HWRServiceClient, value)
        }
    }

    private fun MainActivity.click(locale: String, button: (LocaleViewholderBinding) -> View) {
        val list = findViewById<RecyclerView>(R.id.localesList)!!
        // Only laid-out rows are children; single throws if no row, or more than one, shows that
        // locale name.
        val row = (0 until list.childCount).map { LocaleViewholderBinding.bind(list.getChildAt(it)) }
            .single { it.localeName.text == locale }
        button(row).performClick()
    }

    /**
     * Waits for the message in the log list scrolled to the top, where new rows go.
     */
    private fun MainActivity.awaitLog(message: String) = idleUntil {
        // rows() sees only bound view holders, so the list is scrolled to the top on each poll.
        findViewById<RecyclerView>(R.id.logsList)!!.scrollToPosition(0)
        // Matched by prefix because failure messages carry the exception text after it.
        logRows().any { it.startsWith(message) }
    }

    /**
     * The trailing space keeps one locale name from matching another that begins with it.
     */
    private fun MainActivity.row(locale: String) = localeRows().single { it.startsWith("$locale ") }

    @Test
    fun `the screen lists every locale, en_US bundled, installed and current`() {
        val screen = openScreen()

        // Empty or hidden texts are left out, so uninstalled locales show only their Install and
        // Set default buttons.
        assertEquals(
            listOf(
                "en_US | 1.4.1 | Installed | 0.0MB | Default | Uninstall",
                "de_DE | Install | Set default",
                "fr_FR | Install | Set default"
            ),
            screen.localeRows()
        )
    }

    @Test
    fun `Install downloads the pack, and a failed download is logged`() {
        val screen = openScreen()

        screen.click("de_DE") { it.btInstall }
        screen.awaitLog("Locale de_DE installed")
        // After the install de_DE shows its version and Uninstall but stays not current, so Set
        // default remains.
        idleUntil { screen.row("de_DE") == "de_DE | 1.10.0 | Installed | 0.0MB | Uninstall | Set default" }

        System.setProperty("hwr.download.url", stoppedServerUrl)
        screen.click("fr_FR") { it.btInstall }
        // The failure is logged with the exception class and the row is left as it was.
        screen.awaitLog("Failed to install locale: fr_FR. java.net.ConnectException")
        assertEquals("fr_FR | Install | Set default", screen.row("fr_FR"))
    }

    @Test
    fun `Uninstall removes a pack but not the default one`() {
        val screen = openScreen()
        screen.click("de_DE") { it.btInstall }
        screen.awaitLog("Locale de_DE installed")

        screen.click("de_DE") { it.btUninstall }
        screen.awaitLog("Locale de_DE uninstalled")
        idleUntil { screen.row("de_DE") == "de_DE | Install | Set default" }

        screen.click("en_US") { it.btUninstall }
        // The refusal reaches the log as the exception's toString.
        screen.awaitLog("Failed to uninstall locale: en_US. java.lang.Exception: Cannot uninstall default locale")
    }

    @Test
    fun `Set default makes an installed locale current`() {
        val screen = openScreen()
        screen.click("fr_FR") { it.btSetDefautlLocale }
        screen.awaitLog("Failed to set locale fr_FR as default. java.lang.Exception: Locale asset not installed")

        screen.click("de_DE") { it.btInstall }
        screen.awaitLog("Locale de_DE installed")
        screen.click("de_DE") { it.btSetDefautlLocale }
        screen.awaitLog("Locale de_DE set as default")
        // The call's answer and the locale listener's event are logged as two separate messages.
        screen.awaitLog("Event: Locale de_DE set as default")
        idleUntil { screen.row("de_DE").endsWith("Default | Uninstall") }
        // en_US loses its Default label and gains Set default; its Uninstall button stays shown.
        assertEquals("en_US | 1.4.1 | Installed | 0.0MB | Uninstall | Set default", screen.row("en_US"))
    }

    @Test
    fun `the menu logs the data folder of each installed locale`() {
        val screen = openScreen()

        assertTrue(shadowOf(screen).clickMenuItem(R.id.log_folders))
        screen.awaitLog("Data path for locale en_US is /")
        // The newest row holds en_US's path, which ends in the shared obb folder.
        assertTrue(screen.logRows().first().endsWith("/obb/SMART/shared/iink/recognition_assets_text"))
    }

    @Test
    fun `a pack being installed shows no install or uninstall button`() {
        val screen = openScreen()

        // Data is set straight on the adapter, bypassing the service; version and size are null,
        // so they show nothing.
        screen.localesViewAdapter.setData(listOf(LocaleStatus("de_DE", null, null, false, InstallationStatus.INSTALLING)))

        idleUntil { screen.localeRows() == listOf("de_DE | Installing | Set default") }
    }

    @Test
    fun `the log list keeps the newest 30 on top, errors in red`() {
        val screen = openScreen()

        // 31 logs, only the last one an error.
        repeat(31) { screen.logsViewAdapter.addLog(Log("log $it", isError = it == 30)) }

        screen.awaitLog("log 30")
        assertEquals(listOf("log 30", "log 29"), screen.logRows().take(2))
        // The adapter keeps 30, so log 0 is dropped.
        assertEquals(30, screen.logsViewAdapter.itemCount)
        val list = screen.findViewById<RecyclerView>(R.id.logsList)!!
        val rows = (0 until 2).map { LogViewholderBinding.bind(list.findViewHolderForAdapterPosition(it)!!.itemView) }
        // Rows 0 and 1 are bound after awaitLog scrolled to the top: the error shows red, the
        // other white.
        assertEquals(listOf(Color.RED, Color.WHITE), rows.map { it.message.currentTextColor })
    }
}
