/*
 * One log message with an error flag and a creation-time millisecond timestamp.
 */
package com.norletor.hwrservice.models

data class Log(
    val message: String,
    val isError: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
