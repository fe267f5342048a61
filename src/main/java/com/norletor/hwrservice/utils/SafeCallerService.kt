package com.norletor.hwrservice.utils

import android.os.IBinder
import android.os.RemoteException
import com.norletor.commonframework.handwritingrecognition.service.IHWRListenerHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Exceptions thrown by the block are logged and not rethrown. The returned handle lets the remote
 * side cancel the work.
 */
@Throws(RemoteException::class)
fun CoroutineScope.runSafeListener(listener: IBinder, block: suspend () -> Unit): IHWRListenerHandler {
    val job = launch {
        try {
            block()
        } catch (e: Exception) {
            Timber.e("Exception on listener")
            Timber.e(e)
        }
    }
    // If the listener's process dies, the work is cancelled.
    val deathRecipient = IBinder.DeathRecipient {
        job.cancel()
    }
    listener.linkToDeath(deathRecipient, 0)
    // However the work ends, the death recipient is unlinked once, so it is not held any longer.
    job.invokeOnCompletion { listener.unlinkToDeath(deathRecipient, 0) }
    return object : IHWRListenerHandler.Stub() {
        // Cancels the work, which unlinks the death recipient.
        override fun cancel() {
            job.cancel()
        }
    }
}
