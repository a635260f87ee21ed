/*
 * Converts between JSON text, maps and typed objects with Jackson, building a new ObjectMapper on
 * each call. Parse and conversion failures print the stack trace and return null instead of
 * throwing, so callers must check for null. toJSON returns an empty string when writing fails.
 */
package com.app.revenda.utils

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException

fun <T> String.fromJSON(type: Class<T>): T? {
    try {
        // Case-insensitive matching lets JSON keys differ in case from property names, and unknown
        // keys are skipped instead of failing the read.
        val objMapper = ObjectMapper()
            .enable(MapperFeature.USE_ANNOTATIONS)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        val json: ByteArray = this.toByteArray(Charsets.UTF_8)
        return objMapper.readValue(json, type)
    } catch(e: Exception) {
        e.printStackTrace()
        return null
    }
}


fun String.fromJSONToMap(): Map<String, Any>? {
    try {
        val objMapper = ObjectMapper()
            .disable(MapperFeature.USE_ANNOTATIONS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        val json: ByteArray = this.toByteArray(Charsets.UTF_8)
        // The root is read as Any and then cast. A root that is not an object, such as an array,
        // makes the cast throw, and the catch below turns that into null.
        return objMapper.readValue(json, object: TypeReference<Any>(){}) as Map<String, Any>
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}

fun <T> Any.mapTo(typeReference: TypeReference<T>): T? {
    try {
        val objMapper = ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // convertValue maps one object onto another without going through JSON text. Only
        // IllegalArgumentException is caught here, so any other exception reaches the caller.
        return objMapper.convertValue(this, typeReference)
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
    }

    return null
}

fun <T> Any.mapTo(type: Class<T>): T? {
    try {
        val objMapper = ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        return objMapper.convertValue(this, type)
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
    }

    return null
}


fun Any.toJSON(): String? {
    try {
        val objMapper = ObjectMapper()
            .enable(MapperFeature.USE_ANNOTATIONS)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        return objMapper.writeValueAsString(this)
    } catch (e: IOException) {
        e.printStackTrace()
    }

    // A failed write gives an empty string, not null.
    return ""
}
