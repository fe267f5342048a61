/*
 * Singleton function object that builds a new HWRServiceClient from the given Context on every
 * call.
 */
package com.norletor.hwrservice

import android.content.Context

internal object HWRServiceClientFactory : (Context) -> HWRServiceClient {
    override fun invoke(context: Context): HWRServiceClient {
        return HWRServiceClient(context)
    }
}
