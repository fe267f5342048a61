/*
 * Pairs a Compatibility range with a URL for one locale.
 */
package com.norletor.hwrservice.pojo

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LocaleManifest(
    val compatibility: Compatibility,
    val url: String
)
