/*
 * Pairs a requested locale with a deferred that completes with a File.
 */
package com.norletor.hwrservice

import kotlinx.coroutines.CompletableDeferred
import java.io.File

internal data class InstallRequest(val locale: String, val complete: CompletableDeferred<File>)
