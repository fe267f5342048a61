/*
 * Installs Timber's debug tree at process start so service logs are printed.
 */
package com.norletor.hwrservice

import android.app.Application
import timber.log.Timber

class HWRServiceApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
    }

}
