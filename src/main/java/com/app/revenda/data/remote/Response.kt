/*
 * Reply envelope: key s maps to success, m to message and d to nullable data.
 */
package com.app.revenda.data.remote

import com.fasterxml.jackson.annotation.JsonProperty

class Response<T>(
    @param:JsonProperty("s") var success: Boolean,
    @param:JsonProperty("m") var message: String,
    @param:JsonProperty("d") var data: T?
)
