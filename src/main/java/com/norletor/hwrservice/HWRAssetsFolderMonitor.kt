/*
 * Watches one path and runs the callback for each event whose bits overlap the given mask.
 */
package com.norletor.hwrservice

import android.os.FileObserver

class HWRAssetsFolderMonitor(path: String, private val mask: Int, private val callback: () -> Unit) : FileObserver(path, mask) {
    override fun onEvent(event: Int, path: String?) {
        if (event and mask != 0) {
            callback.invoke()
        }
    }
}
