/*
 * Holds platform names and min and max version strings, parsed into Version values when
 * constructed, so a non-numeric part throws NumberFormatException.
 */
package com.norletor.hwrservice.pojo

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Compatibility(
    val platforms: List<String>,
    val min: String,
    val max: String
) {
    
    //give default low value
    val minVersion = parseVersion(min) ?: Version(0, 0)
    val maxVersion = parseVersion(max) ?: Version(0, 0)
}
