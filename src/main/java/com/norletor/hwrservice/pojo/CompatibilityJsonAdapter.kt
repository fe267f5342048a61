/*
 * Reads and writes Compatibility as a JSON object with platforms, min and max keys, using Moshi's
 * streaming reader and writer. fromJson walks the object once and matches each name against the
 * prebuilt options to get an index. It hands the value to the list or string adapter and skips
 * keys it does not know. An explicit null fails as soon as it is read, while an absent key fails
 * only after the whole object is consumed. toJson writes the three fields in a fixed order and
 * rejects a null value.
 */
package com.norletor.hwrservice.pojo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class CompatibilityJsonAdapter(moshi: Moshi) : JsonAdapter<Compatibility>() {

    /**
     * The position of each name sets the index that selectName returns, which must match the 0, 1
     * and 2 branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("platforms", "min", "max")
    
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "platforms"
    )
    /**
     * min and max share this one adapter because both are plain non-null strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "min")

    override fun toString(): String = "GeneratedJsonAdapter(Compatibility)"

    override fun fromJson(reader: JsonReader): Compatibility {
        var platforms: List<String>? = null
        var min: String? = null
        var max: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, so the last occurrence wins.
            when (reader.selectName(options)) {
                0 -> platforms = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platforms", "platforms", reader)
                1 -> min = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("min", "min", reader)
                2 -> max = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("max", "max", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return Compatibility(
            platforms ?: throw Util.missingProperty("platforms", "platforms", reader),
            min ?: throw Util.missingProperty("min", "min", reader),
            max ?: throw Util.missingProperty("max", "max", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Compatibility?) {
        value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("platforms")
        listOfStringAdapter.toJson(writer, value.platforms)
        writer.name("min")
        stringAdapter.toJson(writer, value.min)
        writer.name("max")
        stringAdapter.toJson(writer, value.max)
        writer.endObject()
    }
}
