/*
 * Pairs a version string with a URL, both kept unparsed.
 */
package com.norletor.hwrservice.pojo

data class OnlineLocaleInfo(
    val version: String,
    val url: String,
    
)
