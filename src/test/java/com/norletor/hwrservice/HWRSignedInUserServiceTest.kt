/*
 * Tests the service as a user other than the device's system user, for whom binding yields
 * HWRSignedInUserService, which hands each call to the system user's instance. setUp binds that
 * instance first, while the shadow UserManager still reports the system user, then sets
 * isSystemUser to false so the next onBind answers as the signed-in side. Results, failures and
 * listener events are checked as they come back to the signed-in caller, and dead peers must end
 * up logged only.
 */
package com.norletor.hwrservice

import android.os.Bundle
import android.os.DeadObjectException
import android.os.Looper
import android.os.UserManager
import com.norletor.commonframework.handwritingrecognition.InstallationStatus
import com.norletor.commonframework.handwritingrecognition.service.IHWRCurrentLocaleListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRInstallListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRService
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HWRSignedInUserServiceTest {

    private lateinit var owner: IHWRService
    private lateinit var signedIn: IHWRService

    @Before
    fun setUp() {
        System.setProperty("hwr.download.url", downloadServer.url)
        // Bound through bindService, so this binder is the one handed to any bind of
        // serviceIntent, which is how the signed-in side can reach it.
        owner = IHWRService.Stub.asInterface(bindService())
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(UserManager::class.java)).setIsSystemUser(false)
        // Built without bindService, so the registration for serviceIntent still points at the
        // system user's binder.
        signedIn = IHWRService.Stub.asInterface(
            Robolectric.buildService(HWRService::class.java, serviceIntent).create().get().onBind(serviceIntent)
        )
    }

    @Test
    fun `every call reaches the owner's instance, with paths on the signed-in base folder`() {
        // asInterface returns the local object itself for an in-process binder, so the class check
        // works.
        assertTrue(signedIn is HWRSignedInUserService)
        val locales = mutableListOf<String>()
        val installs = mutableListOf<Bundle>()
        val localeHandler = signedIn.addCurrentLocaleListener(object : IHWRCurrentLocaleListener.Stub() {
            override fun onChange(locale: String) { locales += locale }
        })
        val installHandler = signedIn.addInstallListener(object : IHWRInstallListener.Stub() {
            override fun onChange(localesStatus: Bundle) { installs += localesStatus }
        })

        val installed = bundleCall { signedIn.installTextAssets("de_DE", it) }.result!!
        val dataPath = bundleCall { signedIn.getLocalTextDataPath("de_DE", it) }.result!!
        val ownerPath = bundleCall { owner.getLocalTextDataPath("de_DE", it) }.result!!.getString("path")
        // The signed-in install answers the same folder the system user's instance reports.
        assertEquals(File(ownerPath!!), File(installed.getString("path")!!))
        assertEquals(ownerPath, dataPath.getString("path"))
        assertEquals(InstallationStatus.INSTALLED, signedIn.assets().getValue("de_DE").installationStatus)
        // Install events from the system user's instance reach the listener added on the signed-in
        // side.
        idleUntil { installs.isNotEmpty() }

        assertTrue(resultCall { signedIn.setCurrentLocale("de_DE", it) }.success)
        assertEquals("de_DE", owner.currentLocale())
        idleUntil { locales == listOf("en_US", "de_DE") }
        // After both cancels, the uninstall below changes the current locale back to en_US, yet
        // neither listener may hear of it.
        localeHandler.cancel()
        installHandler.cancel()
        val events = installs.size
        assertTrue(resultCall { signedIn.uninstallTextAssets("de_DE", it) }.success)
        assertEquals("en_US", signedIn.currentLocale())
        // One second of looper time lets any late events arrive before the counts are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("en_US", "de_DE"), locales)
        assertEquals(events, installs.size)
    }

    @Test
    fun `a failure on the owner's side reaches the caller`() {
        assertTrue(resultCall { signedIn.setCurrentLocale("fr_FR", it) }.error!!.contains("Locale asset not installed"))
        // setCurrentLocale passes on the failing side's message, but getLocalTextDataPath answers
        // this fixed text instead.
        assertEquals("Api call failed on guest service", bundleCall { signedIn.getLocalTextDataPath("fr_FR", it) }.error)
    }

    @Test
    fun `a dead owner's instance or a dead caller is logged, not thrown into the service`() {
        // Pending main-looper work runs first, so the proxy put into serviceClientOnGuest below is
        // the value the calls meet.
        shadowOf(Looper.getMainLooper()).idle()
        (signedIn as HWRSignedInUserService).serviceClientOnGuest.value = Proxy.newProxyInstance(
            IHWRService::class.java.classLoader, arrayOf(IHWRService::class.java)
        ) { proxy, method, args -> if (method.name == "equals") proxy === args[0] else throw DeadObjectException() } as IHWRService
        // The proxy answers equals by identity and throws DeadObjectException from every other
        // method, so each call meets a dead system-user instance, and two of them also answer dead
        // callers.
        assertEquals(emptyList<Throwable>(), uncaughtExceptions {
            signedIn.setCurrentLocale("de_DE", DeadCaller())
            signedIn.getCurrentLocale(DeadBundleCaller())
            signedIn.addInstallListener(object : IHWRInstallListener.Stub() {
                override fun onChange(localesStatus: Bundle) {}
            })
        })
    }
}
