/*
 * Binds to HWRService by its explicit component name as soon as an instance is created. The remote
 * interface is published through a state flow, which holds null until the service connects and
 * again after it disconnects. The companion builds one shared instance from a Context.
 */
package com.norletor.hwrservice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.norletor.commonframework.handwritingrecognition.service.IHWRService
import com.norletor.hwrservice.utils.SingletonHolder
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class HWRServiceClient(context: Context) {

    companion object : SingletonHolder<HWRServiceClient, Context>(HWRServiceClientFactory)

    val serviceClient = MutableStateFlow<IHWRService?>(null)

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Timber.d("HWRService connected")
            serviceClient.value = IHWRService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Timber.d("HWRService disconnected")

            serviceClient.value = null
        }
    }

    init {
        val intent = Intent().setClassName("com.norletor.hwrservice", "com.norletor.hwrservice.HWRService")

        // BIND_AUTO_CREATE creates the service if needed. Also starting it after a successful bind
        // keeps it running after clients unbind.
        val bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        if (bound)
            context.startService(intent)
        else
            Timber.e("Service bind status false")
    }

}
