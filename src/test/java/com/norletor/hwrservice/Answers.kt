/*
 * Test helpers that act as binder callers of IHWRService and wait for their answers. bundleCall
 * and resultCall each make a call with a fresh recorder, then run the main looper through
 * idleUntil until a result or an error has arrived; idleUntil fails with "Timed out" after 20
 * seconds. DeadBundleCaller and DeadCaller throw DeadObjectException on every answer, and
 * uncaughtExceptions collects what that lets reach the thread's uncaught exception handler. assets
 * and currentLocale unpack the answer Bundle's "assets" and "locale" keys.
 */
package com.norletor.hwrservice

import android.os.Bundle
import android.os.DeadObjectException
import android.os.Looper
import com.norletor.commonframework.handwritingrecognition.LocaleStatus
import com.norletor.commonframework.handwritingrecognition.service.IHWRBundleResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRService
import com.norletor.hwrservice.stubs.DownloadServer
import org.robolectric.Shadows.shadowOf

/**
 * Started lazily, once per JVM, so every test class points hwr.download.url at the same loopback
 * address.
 */
val downloadServer by lazy { DownloadServer() }
/**
 * Address of a server stopped right after it started, so downloads from it fail to connect; tests
 * expect java.net.ConnectException.
 */
val stoppedServerUrl by lazy { DownloadServer().apply { stop() }.url }

/**
 * Keeps the latest result or error; both stay null until a callback runs, which is what bundleCall
 * polls.
 */
class BundleAnswer : IHWRBundleResult.Stub() {
    var result: Bundle? = null
    var error: String? = null
    override fun onResult(result: Bundle) { this.result = result }
    override fun onFail(error: String) { this.error = error }
}

/**
 * A caller whose process has died: every answer to it throws.
 */
class DeadBundleCaller : IHWRBundleResult.Stub() {
    override fun onResult(result: Bundle) = throw DeadObjectException()
    override fun onFail(error: String) = throw DeadObjectException()
}

class DeadCaller : IHWRResult.Stub() {
    override fun onSuccess() = throw DeadObjectException()
    override fun onFail(error: String) = throw DeadObjectException()
}

/**
 * Runs the calls and the main looper, and returns what reached the main thread's uncaught exception
 * handler, where Android ends the process.
 */
fun uncaughtExceptions(calls: () -> Unit): List<Throwable> {
    val uncaught = mutableListOf<Throwable>()
    val thread = Thread.currentThread()
    // The previous handler is saved and put back in finally, so a throwing call doesn't leave this
    // collecting handler on the thread.
    val handler = thread.uncaughtExceptionHandler
    thread.setUncaughtExceptionHandler { _, e -> uncaught += e }
    try {
        calls()
        // Answers posted to the main looper run here, while the collecting handler is still in
        // place.
        shadowOf(Looper.getMainLooper()).idle()
    } finally {
        thread.uncaughtExceptionHandler = handler
    }
    return uncaught
}

class Answer : IHWRResult.Stub() {
    var success = false
    var error: String? = null
    override fun onSuccess() { success = true }
    override fun onFail(error: String) { this.error = error }
}

/**
 * Makes a call and waits for its answer.
 */
fun bundleCall(call: (IHWRBundleResult) -> Unit) = BundleAnswer().also { call(it); idleUntil { it.result != null || it.error != null } }

/**
 * Waits for the success flag or an error.
 */
fun resultCall(call: (IHWRResult) -> Unit) = Answer().also { call(it); idleUntil { it.success || it.error != null } }

/**
 * A failed call has no result, so the first !! throws. associateBy keeps the last status of a
 * repeated locale.
 */
fun IHWRService.assets(): Map<String, LocaleStatus> =
    bundleCall { listTextAssets(it) }.result!!.getParcelableArrayList<LocaleStatus>("assets")!!.associateBy { it.locale }

/**
 * Null if the answer has no "locale" key.
 */
fun IHWRService.currentLocale(): String? = bundleCall { getCurrentLocale(it) }.result!!.getString("locale")
