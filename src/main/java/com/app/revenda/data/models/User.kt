/*
 * Login credentials mapped from lowercase JSON keys.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Both fields are mutable and non-null.
 */
class User(
    @JsonProperty("username") var username: String,
    @JsonProperty("password") var password: String
)
