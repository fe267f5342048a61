@file:JvmName("LogsAdapterKt")

package com.norletor.hwrservice.ui

/**
 * Upper bound on log rows held. Beyond this, LogsAdapter.addLog discards the oldest.
 */
internal const val MAX_LOGS = 30
