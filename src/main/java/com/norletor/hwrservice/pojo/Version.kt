/*
 * Parses dotted strings into Version values that compare numerically field by field.
 */
package com.norletor.hwrservice.pojo

fun parseVersion(version: String): Version? {
    val parts = version.split(".")
    val major = parts.getOrNull(0)?.toInt() ?: return null
    // Absent minor and patch parts default to 0, so "1.4" yields 1.4.0, and any parts past the
    // third are ignored.
    val minor = parts.getOrNull(1)?.toInt() ?: 0
    val patch = parts.getOrNull(2)?.toInt() ?: 0
    return Version(major, minor, patch)
}

/**
 * Ordered by major, then minor, then patch; written as "major.minor.patch".
 */
data class Version(val major: Int, val minor: Int, val patch: Int = 0) : Comparable<Version> {
    override fun compareTo(other: Version): Int =
        compareValuesBy(this, other, Version::major, Version::minor, Version::patch)

    override fun toString(): String = "$major.$minor.$patch"
}
