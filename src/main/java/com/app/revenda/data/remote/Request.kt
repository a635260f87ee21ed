/*
 * Wraps a payload with a token under JSON keys token and data.
 */
package com.app.revenda.data.remote

import com.fasterxml.jackson.annotation.JsonProperty

class Request<T>(
    @param:JsonProperty("token") var token: String?,
    @param:JsonProperty("data") var data: T?
)
