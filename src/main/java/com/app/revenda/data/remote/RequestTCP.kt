/*
 * Envelope serialized with one-letter keys f, i and d; i defaults to null.
 */
package com.app.revenda.data.remote

import com.fasterxml.jackson.annotation.JsonProperty

class RequestTCP<T>(
    @param:JsonProperty("f") var f: String,
    @param:JsonProperty("i") var i: String? = null,
    @param:JsonProperty("d") var d: T?
)
