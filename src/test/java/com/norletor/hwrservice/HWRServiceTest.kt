/*
 * Tests each IHWRService call against a new HWRService bound before every test: install,
 * uninstall, current locale, data path, listeners and callers whose process died. Calls go through
 * the binder interface with bundleCall and resultCall, and listener events are awaited with
 * idleUntil rather than read right after the call. Failures are checked through the error text
 * handed to the caller's onFail.
 */
package com.norletor.hwrservice

import android.os.Bundle
import android.os.Looper
import com.norletor.commonframework.handwritingrecognition.InstallationStatus
import com.norletor.commonframework.handwritingrecognition.LocaleStatus
import com.norletor.commonframework.handwritingrecognition.service.IHWRCurrentLocaleListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRInstallListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRService
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HWRServiceTest {

    private lateinit var service: IHWRService

    @Before
    fun setUp() {
        // Reset each time because two tests here switch the JVM-wide property to stoppedServerUrl.
        System.setProperty("hwr.download.url", downloadServer.url)
        service = IHWRService.Stub.asInterface(bindService())
    }

    private fun install(locale: String) = bundleCall { service.installTextAssets(locale, it) }

    /**
     * Read anew on every use; en_US is always installed, and its path is the folder every locale's
     * files go into, as the install test checks.
     */
    private val assetsDir get() = File(bundleCall { service.getLocalTextDataPath("en_US", it) }.result!!.getString("path")!!)

    private class LocaleListener : IHWRCurrentLocaleListener.Stub() {
        val locales = mutableListOf<String>()
        override fun onChange(locale: String) { locales += locale }
    }

    private class InstallListener : IHWRInstallListener.Stub() {
        val statuses = mutableListOf<LocaleStatus>()
        /**
         * Each event Bundle carries a list under "localeStatus", flattened here in arrival order.
         */
        override fun onChange(localesStatus: Bundle) { statuses += localesStatus.getParcelableArrayList<LocaleStatus>("localeStatus")!! }
    }

    @Test
    fun `installTextAssets downloads the pack and tells the install listener`() {
        val listener = InstallListener()
        service.addInstallListener(listener)

        val result = install("de_DE").result!!

        assertEquals("/recognition_assets_text", result.getString("relativePath"))
        // The install answer carries path as a serializable File, while getLocalTextDataPath's
        // answer carries a String, hence File on both sides.
        assertEquals(assetsDir, result.getSerializable("path"))
        assertTrue(File(assetsDir, "conf/de_DE.conf").isFile && File(assetsDir, "resources/de_DE/de_DE.res").isFile)
        // Earlier events can carry other statuses, so only the last one is awaited as INSTALLED.
        idleUntil { listener.statuses.lastOrNull()?.installationStatus == InstallationStatus.INSTALLED }
        assertTrue(listener.statuses.all { it.locale == "de_DE" })
        // 1.10.0 is the newest version for platform iq whose range holds the app's version
        assertEquals("1.10.0", listener.statuses.last().version)
        assertEquals(InstallationStatus.INSTALLED, service.assets().getValue("de_DE").installationStatus)
    }

    @Test
    fun `a failed download or a locale outside the assets folder fails the install`() {
        // "../x" would resolve outside the assets folder, so it fails with no download.
        assertTrue(install("../x").error!!.contains("Invalid locale: ../x"))

        System.setProperty("hwr.download.url", stoppedServerUrl)
        assertTrue(install("de_DE").error!!.startsWith("java.net.ConnectException"))
        // A failed first download leaves the locale listed as uninstalled.
        assertEquals(InstallationStatus.UNINSTALLED, service.assets().getValue("de_DE").installationStatus)
    }

    @Test
    fun `a failed download of an installed pack keeps it`() {
        install("de_DE")
        System.setProperty("hwr.download.url", stoppedServerUrl)

        // Installing an already installed pack while the server is down answers with no error and
        // keeps version 1.10.0.
        assertNull(install("de_DE").error)
        assertEquals("1.10.0", service.assets().getValue("de_DE").version)
    }

    @Test
    fun `a failed call to a caller that died is logged, not thrown into the service`() {
        // Each dead caller throws DeadObjectException when answered; the service must catch it so
        // nothing reaches the uncaught handler, where Android would end the process.
        assertEquals(emptyList<Throwable>(), uncaughtExceptions {
            service.setCurrentLocale("fr_FR", DeadCaller())
            service.getLocalTextDataPath("de_DE", DeadBundleCaller())
        })
    }

    @Test
    fun `uninstall removes a pack, refuses en_US and falls back to en_US`() {
        // en_US, which ships with the app, can't be removed.
        assertTrue(resultCall { service.uninstallTextAssets("en_US", it) }.error!!.contains("Cannot uninstall default locale"))

        install("de_DE")
        resultCall { service.setCurrentLocale("de_DE", it) }
        // Removing the current locale must move the current locale back to en_US.
        assertTrue(resultCall { service.uninstallTextAssets("de_DE", it) }.success)

        assertFalse(File(assetsDir, "resources/de_DE").exists() || File(assetsDir, "conf/de_DE.conf").exists())
        assertEquals(InstallationStatus.UNINSTALLED, service.assets().getValue("de_DE").installationStatus)
        assertEquals("en_US", service.currentLocale())
    }

    @Test
    fun `setCurrentLocale takes an installed locale, tells listeners and outlives a restart`() {
        val listener = LocaleListener()
        service.addCurrentLocaleListener(listener)
        // fr_FR was never installed, so it can't become current.
        assertTrue(resultCall { service.setCurrentLocale("fr_FR", it) }.error!!.contains("Locale asset not installed"))

        install("de_DE")
        assertTrue(resultCall { service.setCurrentLocale("de_DE", it) }.success)
        // A listener is told the current locale as soon as it is added, so en_US comes before
        // de_DE.
        idleUntil { listener.locales == listOf("en_US", "de_DE") }

        // A new service instance over the same storage must still report de_DE.
        val restarted = IHWRService.Stub.asInterface(bindService())
        assertEquals("de_DE", restarted.currentLocale())
        val newListener = LocaleListener()
        restarted.addCurrentLocaleListener(newListener)
        idleUntil { newListener.locales.isNotEmpty() }
        assertEquals(listOf("de_DE"), newListener.locales)
    }

    @Test
    fun `getCurrentLocale answers the current locale`() {
        assertEquals("en_US", service.currentLocale())
    }

    @Test
    fun `getLocalTextDataPath answers an installed locale's folder and refuses another`() {
        val result = bundleCall { service.getLocalTextDataPath("en_US", it) }.result!!

        assertEquals("/recognition_assets_text", result.getString("relativePath"))
        assertTrue(File(result.getString("path")!!, "conf/en_US.conf").isFile)
        // The error text is the Exception's toString, class name included.
        assertEquals("java.lang.Exception: Text asset not installed: de_DE", bundleCall { service.getLocalTextDataPath("de_DE", it) }.error)
    }

    @Test
    fun `a cancelled listener gets no more events`() {
        val localeListener = LocaleListener()
        val installListener = InstallListener()
        // Each add returns a handle; cancelling it at once must stop all events to that listener.
        service.addCurrentLocaleListener(localeListener).cancel()
        service.addInstallListener(installListener).cancel()

        install("de_DE")
        resultCall { service.setCurrentLocale("de_DE", it) }
        // One second of looper time lets late events run before the check that none arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertEquals("de_DE", service.currentLocale())
        assertTrue(localeListener.locales.isEmpty() && installListener.statuses.isEmpty())
    }
}
