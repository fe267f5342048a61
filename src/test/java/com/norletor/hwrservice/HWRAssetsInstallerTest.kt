/*
 * Tests the asset installer behind HWRService: what a service start extracts and restores, the
 * folder monitor's event mask and recovery, and unzipTo's refusal of entries that escape the
 * target folder. Each service is a new HWRService from bindService, with hwr.download.url pointed
 * at the shared loopback server, and private members are reached by reflection through field.
 */
package com.norletor.hwrservice

import android.os.FileObserver
import com.norletor.commonframework.handwritingrecognition.InstallationStatus
import com.norletor.commonframework.handwritingrecognition.service.IHWRService
import com.norletor.hwrservice.utils.unzipTo
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HWRAssetsInstallerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        // The property is JVM-wide and other tests switch it to stoppedServerUrl, so it is set
        // again before each test.
        System.setProperty("hwr.download.url", downloadServer.url)
    }

    /**
     * Each call creates a new service over the same files, so a second call acts as a restart.
     */
    private fun start() = IHWRService.Stub.asInterface(bindService())

    /**
     * getDeclaredField sees only fields declared on the object's own class; a missing field throws
     * NoSuchFieldException and a null value fails the !!.
     */
    private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    @Test
    fun `a start extracts en_US, restores installed packs and drops one whose files are gone`() {
        val service = start()
        // en_US is usable straight after a start without any download, and its path is the shared
        // assets folder.
        val assetsDir = File(bundleCall { service.getLocalTextDataPath("en_US", it) }.result!!.getString("path")!!)
        assertTrue(File(assetsDir, "conf/en_US.conf").isFile && File(assetsDir, "resources/en_US/en_US.res").isFile)
        bundleCall { service.installTextAssets("de_DE", it) }
        bundleCall { service.installTextAssets("fr_FR", it) }
        // fr_FR is made current so the later restart shows the fallback when its files vanish.
        resultCall { service.setCurrentLocale("fr_FR", it) }

        assertEquals("1.10.0", start().assets().getValue("de_DE").version)

        // Only the resources go; the conf file stays, yet the restart must count fr_FR as
        // uninstalled and make en_US current again.
        File(assetsDir, "resources/fr_FR").deleteRecursively()
        val restarted = start()
        assertEquals(InstallationStatus.UNINSTALLED, restarted.assets().getValue("fr_FR").installationStatus)
        assertEquals(InstallationStatus.INSTALLED, restarted.assets().getValue("de_DE").installationStatus)
        assertEquals("en_US", restarted.currentLocale())
    }

    @Test
    fun `the folder monitor extracts the bundled pack again when the shared folder is deleted`() {
        // Reflection reaches the installer of a real bound service rather than one built by hand.
        val installer = bindService().field("textAssetsInstaller") as HWRAssetsInstaller
        installer.baseFolder.deleteRecursively()

        (installer.field("fileMonitor") as HWRAssetsFolderMonitor).onEvent(FileObserver.DELETE_SELF, null)

        // The extraction is waited for, up to 20 seconds, rather than checked right after the
        // event.
        idleUntil { File(installer.baseFolder, "recognition_assets_text/resources/en_US/en_US.res").isFile }
    }

    @Test
    fun `the folder monitor answers only the events of its mask`() {
        var calls = 0
        val monitor = HWRAssetsFolderMonitor(tmp.root.path, FileObserver.DELETE_SELF) { calls++ }

        // DELETE and MODIFY share no bit with DELETE_SELF, so the callback must not run.
        monitor.onEvent(FileObserver.DELETE or FileObserver.MODIFY, null)
        assertEquals(0, calls)
        monitor.onEvent(FileObserver.DELETE_SELF, null)
        assertEquals(1, calls)
    }

    @Test
    fun `unzipping skips entries that would land outside the folder`() {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            // One entry inside, one escaping with ../ to a file beside the folder, and one into
            // de_DE2, a sibling whose name starts with the folder's name, so a check by name
            // prefix alone would let it through.
            for (name in listOf("conf/de_DE.conf", "../de_DE.conf", "../de_DE2/x.res")) {
                it.putNextEntry(ZipEntry(name))
                it.write(1)
            }
        }
        val folder = File(tmp.root, "de_DE")

        val files = ByteArrayInputStream(zip.toByteArray()).unzipTo(folder)

        // unzipTo answers the absolute paths it wrote; only the inside entry is written.
        assertEquals(listOf(File(folder, "conf/de_DE.conf").absolutePath), files)
        assertFalse(File(tmp.root, "de_DE.conf").exists() || File(tmp.root, "de_DE2").exists())
    }
}
