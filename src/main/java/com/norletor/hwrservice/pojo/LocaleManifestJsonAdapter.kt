/*
 * Converts LocaleManifest to and from a JSON object holding compatibility and url. The nested
 * compatibility object goes to whatever adapter Moshi supplies for Compatibility, so that
 * adapter's rules on null or missing fields apply inside it. Unknown keys are skipped. A null
 * value throws as soon as it is read, and a missing key throws once the object closes. Writing
 * emits compatibility, then url, and a null LocaleManifest throws instead of producing JSON null.
 */
package com.norletor.hwrservice.pojo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LocaleManifestJsonAdapter(moshi: Moshi) : JsonAdapter<LocaleManifest>() {

    /**
     * The position of each name sets the index that selectName returns, matching the when branches
     * below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("compatibility", "url")
    private val compatibilityAdapter: JsonAdapter<Compatibility> =
        moshi.adapter(Compatibility::class.java, emptySet(), "compatibility")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "url")

    override fun toString(): String = "GeneratedJsonAdapter(LocaleManifest)"

    override fun fromJson(reader: JsonReader): LocaleManifest {
        var compatibility: Compatibility? = null
        var url: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> compatibility = compatibilityAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("compatibility", "compatibility", reader)
                1 -> url = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("url", "url", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return LocaleManifest(
            compatibility ?: throw Util.missingProperty("compatibility", "compatibility", reader),
            url ?: throw Util.missingProperty("url", "url", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: LocaleManifest?) {
        value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("compatibility")
        compatibilityAdapter.toJson(writer, value.compatibility)
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.endObject()
    }
}
