/*
 * Converts objects to and from MessagePack bytes through Jackson. Each call builds its own mapper
 * that ignores unknown properties. Failures are printed rather than thrown, so callers must check
 * for a null result from decode or an empty array from encode.
 */
package com.app.revenda.utils

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import org.msgpack.jackson.dataformat.MessagePackFactory
import java.io.IOException

internal object PackUtils {
    fun <T> decode(data: ByteArray, type: Class<T>): T? {
        try {
            val mapper = ObjectMapper(MessagePackFactory()).configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false
            )
            return mapper.readValue(data, type)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun <T> encode(data: T): ByteArray {
        try {
            val mapper = ObjectMapper(MessagePackFactory()).configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false
            )
            return mapper.writeValueAsBytes(data)
        } catch (e: IOException) {
            e.printStackTrace()
            return byteArrayOf()
        }
    }
}
