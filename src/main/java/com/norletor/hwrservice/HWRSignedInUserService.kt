/*
 * Forwards handwriting-recognition service calls from this user's process to the same service
 * running as the owner user, by binding to it through reflection on hidden platform APIs. Each
 * incoming call launches a coroutine in the given scope. That coroutine waits on
 * serviceClientOnGuest for the bound client, then runs the call against it, with the caller's
 * listener wrapped so that a failing callback is only logged. Two calls, getLocalTextDataPath and
 * installTextAssets, replace the returned bundle with one that adds a path under baseFolder.
 * Listener registrations return a handle at once and register in the background; cancelling the
 * handle cancels the handler registered on the owner-user service.
 */
package com.norletor.hwrservice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.UserHandle

import androidx.core.os.bundleOf

import com.norletor.commonframework.handwritingrecognition.service.IHWRBundleResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRCurrentLocaleListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRInstallListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRListenerHandler
import com.norletor.commonframework.handwritingrecognition.service.IHWRResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRService

import java.io.File
import java.lang.reflect.Field

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Binder stub that callers in this user talk to. Its methods return without waiting on the
 * owner-user service, because the work runs in scope, and calls made before the connection is up
 * wait in suspended coroutines rather than being rejected. The scope must carry a Job, or the
 * unbind is never registered.
 */
class HWRSignedInUserService(
    context: Context,
    private val scope: CoroutineScope,
    private val baseFolder: File,
) : IHWRService.Stub() {
    /**
     * Null until the owner-user service connects and again after it disconnects. Every forwarded
     * call waits here for a non-null value, unless the bind failed.
     */
    val serviceClientOnGuest = MutableStateFlow<IHWRService?>(null)

    private val serviceGuestConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Timber.d("Service HWRService connected to guest instance")
            // asInterface wraps the binder as an IHWRService proxy, and setting the value releases
            // every coroutine suspended in first().
            serviceClientOnGuest.value = IHWRService.Stub.asInterface(binder)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Timber.d("Service HWRService disconnected from guest instance")
            // Pending and new calls go back to waiting for a reconnect instead of failing, because
            // serviceBound stays true.
            serviceClientOnGuest.value = null
        }

    }

    /**
     * False when the bind to the owner-user service failed, so forwarded calls fail at once.
     */
    private val serviceBound: Boolean

    init {
        // Bind to the service running as the owner user via the hidden bindServiceAsUser API.
        serviceBound = try {
            // OWNER is a hidden static field, so it is made accessible and read reflectively with
            // a null receiver.
            val field: Field = UserHandle::class.java.getDeclaredField("OWNER")
            field.isAccessible = true
            val owner = field.get(null) as UserHandle

            // Guest instance
            val guestIntent = Intent().setClassName(
                "com.norletor.hwrservice",
                "com.norletor.hwrservice.HWRService"
            )
            // Int::class.java is the primitive int class, which has to match the flags parameter
            // for getMethod to find the method.
            val bindAsUser = Context::class.java.getMethod(
                "bindServiceAsUser",
                Intent::class.java,
                ServiceConnection::class.java,
                Int::class.java,
                UserHandle::class.java
            )
            // The returned Boolean says whether the bind was started. Any reflective failure, such
            // as a missing field or method, lands in the catch below and counts as unbound.
            bindAsUser.invoke(
                context,
                guestIntent,
                serviceGuestConnection,
                Context.BIND_AUTO_CREATE,
                owner,
            ) as Boolean
        } catch (e: Exception) {
            Timber.e(e)
            false
        }

        // After a failed bind serviceClientOnGuest stays null, and later calls fail instead of
        // waiting.
        if (!serviceBound)
            Timber.e("Error when binding to service on guest instance")
        else
            // Released when the hosting service's scope ends, at its onDestroy.
            scope.coroutineContext[Job]?.invokeOnCompletion { context.unbindService(serviceGuestConnection) }
    }

    /**
     * Plain pass-through: the owner-user service answers the wrapped listener directly.
     */
    override fun getCurrentLocale(resultListener: IHWRBundleResult) {
        safeServiceCall(resultListener) { service, resultGuestListener ->
            service.getCurrentLocale(resultGuestListener)
        }
    }

    /**
     * Goes to the IHWRResult overload of safeServiceCall, whose block is not suspending.
     */
    override fun setCurrentLocale(locale: String, resultListener: IHWRResult) {
        safeServiceCall(resultListener) { service, resultGuestListener ->
            service.setCurrentLocale(locale, resultGuestListener)
        }
    }

    /**
     * Waits for the owner-user reply, then returns a new bundle holding only relativePath and
     * path, so any other keys of that reply are dropped.
     */
    override fun getLocalTextDataPath(locale: String, resultListener: IHWRBundleResult) {
        safeServiceCall(resultListener) { service, resultGuestListener ->
            val resultData = suspendCoroutine { continuation ->
                service.getLocalTextDataPath(locale, object : IHWRBundleResult.Stub() {
                    override fun onResult(result: Bundle) {
                        continuation.resume(result)
                    }

                    override fun onFail(error: String) {
                        // The exception surfaces at the suspension point and is caught in
                        // safeServiceCall. The caller therefore receives the generic "Api call
                        // failed on guest service" message rather than this error text, which is
                        // only logged.
                        continuation.resumeWithException(Exception(error))
                    }
                })
            }
            val relativePath = resultData.getString("relativePath")
            // path is absolutePath with relativePath appended directly, with no separator added:
            // base /data/hwr and relativePath /en give /data/hwr/en.
            resultGuestListener.onResult(bundleOf(
                "relativePath" to relativePath,
                "path" to baseFolder.absolutePath + relativePath
            ))
        }
    }

    /**
     * Same flow as getLocalTextDataPath; the caller hears back only after the owner-user install
     * reply arrives.
     */
    override fun installTextAssets(locale: String, resultListener: IHWRBundleResult) {
        safeServiceCall(resultListener) { service, resultGuestListener ->
            val resultData = suspendCoroutine { continuation ->
                service.installTextAssets(locale, object : IHWRBundleResult.Stub() {
                    override fun onResult(result: Bundle) {
                        continuation.resume(result)
                    }

                    override fun onFail(error: String) {
                        continuation.resumeWithException(Exception(error))
                    }
                })
            }
            val relativePath = resultData.getString("relativePath")
            // Unlike getLocalTextDataPath, a slash is inserted: base /data/hwr and relativePath en
            // give /data/hwr/en.
            resultGuestListener.onResult(bundleOf(
                "relativePath" to relativePath,
                "path" to baseFolder.absolutePath + "/" + relativePath
            ))
        }
    }

    override fun uninstallTextAssets(locale: String, resultListener: IHWRResult) {
        safeServiceCall(resultListener) { service, resultGuestListener ->
            service.uninstallTextAssets(locale, resultGuestListener)
        }
    }

    override fun listTextAssets(resultListener: IHWRBundleResult) {
        safeServiceCall(resultListener) { service, resultGuestListener ->
            service.listTextAssets(resultGuestListener)
        }
    }

    /**
     * Returns the handle before registration happens; the owner-user registration runs in the
     * handle's own coroutine.
     */
    override fun addInstallListener(listener: IHWRInstallListener): IHWRListenerHandler.Stub {
        return safeServiceCallListener { service -> service.addInstallListener(listener) }
    }

    override fun addCurrentLocaleListener(listener: IHWRCurrentLocaleListener): IHWRListenerHandler.Stub {
        return safeServiceCallListener { service -> service.addCurrentLocaleListener(listener) }
    }

    /**
     * Used by calls whose listener reports only success or failure. It returns at once, and the
     * outcome reaches resultListener later, either from this coroutine or from the owner-user
     * service's callback.
     */
    private fun safeServiceCall(
        resultListener: IHWRResult,
        block: (service: IHWRService, resultGuestListener: IHWRResult) -> Unit,
    ) {
        scope.launch {
            val guestServiceClient = try {
                // Suspends until the connection is set, with no timeout. The null branch runs when
                // the bind failed, or when this throws, for example a CancellationException when
                // the scope is cancelled.
                serviceClientOnGuest.first { it != null || !serviceBound }
            } catch (e: Exception) {
                null
            }
            // Reached when the bind failed or waiting was cancelled; the caller still gets an
            // onFail, so it is not left waiting.
            if (guestServiceClient == null) {
                try {
                    resultListener.onFail("Api call failed. Guest service disconnected")
                } catch (e: Exception) {
                    Timber.e("Failed to return error status. Guest service disconnected")
                    Timber.e("$e")
                }
                return@launch
            }
            // Wraps the caller's listener so that an exception from its callback, for example from
            // a caller that has gone away, is logged instead of escaping into this coroutine or
            // into the owner-user service's callback.
            val resultGuestListener = object : IHWRResult.Stub() {
                override fun onSuccess() {
                    try {
                        resultListener.onSuccess()
                    } catch (e: Exception) {
                        Timber.e("Failed to return success status.")
                        Timber.e("$e")
                    }
                }

                override fun onFail(error: String) {
                    try {
                        resultListener.onFail(error)
                    } catch (e: Exception) {
                        Timber.e("Failed to return error status. $error")
                        Timber.e("$e")
                    }
                }

            }
            // An exception thrown by block, such as a failed binder call to the owner-user
            // service, becomes a single onFail on the caller.
            try {
                block(guestServiceClient, resultGuestListener)
            } catch (e: Exception) {
                resultGuestListener.onFail("Api call failed on guest service")
                Timber.e("$e")
            }
        }
    }

    /**
     * Same flow for bundle-returning calls. Here block is suspending, so getLocalTextDataPath and
     * installTextAssets can await the owner-user reply inside it.
     */
    private fun safeServiceCall(
        resultListener: IHWRBundleResult,
        block: suspend (service: IHWRService, resultGuestListener: IHWRBundleResult) -> Unit,
    ) {
        scope.launch {
            val guestServiceClient = try {
                serviceClientOnGuest.first { it != null || !serviceBound }
            } catch (e: Exception) {
                null
            }
            if (guestServiceClient == null) {
                try {
                    resultListener.onFail("Api call failed. Guest service disconnected")
                } catch (e: Exception) {
                    Timber.e("Failed to return error status. Guest service disconnected")
                    Timber.e("$e")
                }
                return@launch
            }
            val resultGuestListener = object : IHWRBundleResult.Stub() {
                override fun onResult(result: Bundle) {
                    try {
                        resultListener.onResult(result)
                    } catch (e: Exception) {
                        Timber.e("Failed to return success status.")
                        Timber.e("$e")
                    }
                }

                override fun onFail(error: String) {
                    try {
                        resultListener.onFail(error)
                    } catch (e: Exception) {
                        Timber.e("Failed to return error status. $error")
                        Timber.e("$e")
                    }
                }
            }
            try {
                block(guestServiceClient, resultGuestListener)
            } catch (e: Exception) {
                resultGuestListener.onFail("Api call failed on guest service")
                Timber.e("$e")
            }
        }
    }

    private fun safeServiceCallListener(block: (service: IHWRService) -> IHWRListenerHandler): SafeServiceCallListener {
        return SafeServiceCallListener(block)
    }

    /**
     * Handle returned to the caller. Its coroutine starts when the handle is constructed, waits
     * for the client, registers once, then suspends until cancel(), so the remote handler is
     * cancelled in finally.
     */
    private inner class SafeServiceCallListener(block: (service: IHWRService) -> IHWRListenerHandler) : IHWRListenerHandler.Stub() {
        /**
         * Set only after a successful registration, and read in finally to cancel the owner-user
         * handler.
         */
        var handler: IHWRListenerHandler? = null

        private val job = scope.launch {
            val guestServiceClient = try {
                // If cancel() comes before the client connects, the cancellation thrown here is
                // caught as an Exception, takes the null branch, and the handle ends without
                // registering.
                serviceClientOnGuest.first { it != null || !serviceBound }
            } catch (e: Exception) {
                null
            }
            if (guestServiceClient == null) {
                Timber.e("Service guest disconnected")
                handler?.cancel()
                return@launch
            }
            try {
                // A failed registration is logged; the caller's handle then has nothing to cancel.
                handler = try {
                    block(guestServiceClient)
                } catch (e: Exception) {
                    Timber.e("Failed to add listener on guest service")
                    Timber.e("$e")
                    return@launch
                }
                // Keep job active until it is cancelled
                awaitCancellation()
            } finally {
                // Runs on cancellation. If the registration failed, handler is still null.
                handler?.cancel()
            }
        }

        /**
         * Cancelling the job makes awaitCancellation throw, which runs the finally block and
         * cancels the remote handler. A second call finds the job already finished and has no
         * further effect.
         */
        override fun cancel() {
            job.cancel()
        }
    }
}
