package com.norletor.hwrservice.utils

import android.os.IBinder
import android.os.RemoteException
import com.norletor.commonframework.handwritingrecognition.service.IHWRListenerHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Exceptions from block are logged, not rethrown. The job is cancelled if the listener's process
 * dies or the returned handler's cancel() is called.
 */
@Throws(RemoteException::class)
fun runSafeListener(
    scope: CoroutineScope,
    listener: IBinder,
    block: suspend () -> Unit
): IHWRListenerHandler {
    val job = scope.launch {
        try {
            block()
        } catch (e: Exception) {
            Timber.e("Exception on listener")
            Timber.e(e)
        }
    }
    val deathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            job.cancel()
        }
    }
    listener.linkToDeath(deathRecipient, 0)
    return object : IHWRListenerHandler.Stub() {
        override fun cancel() {
            job.cancel()
            // After an explicit cancel, the death recipient is no longer needed.
            listener.unlinkToDeath(deathRecipient, 0)
        }
    }
}
