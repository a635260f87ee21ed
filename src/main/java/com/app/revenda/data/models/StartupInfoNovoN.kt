/*
 * Minimal startup payload that maps only the CONFIG key.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

/**
 * Uses the same parameter-and-field annotation pairing as StartupInfoNovo.
 */
class StartupInfoNovoN(
    @JsonProperty("CONFIG") @field:JsonProperty("CONFIG") var config: Config
) : Serializable
