/*
 * Startup payload combining config, app settings, products, CRC and terminal authentication data.
 */
package com.app.revenda.data.models

import com.app.revenda.data.remote.AuthModel
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

/**
 * Each key is annotated on both the constructor parameter and the backing field, so reading and
 * writing use the same uppercase names; CONFIG and TERMINAL are non-null.
 */
class StartupInfoNovo(
    @JsonProperty("CONFIG") @field:JsonProperty("CONFIG") var config: Config,
    @JsonProperty("APP") @field:JsonProperty("APP") var appConfigs: AppConfig?,
    @JsonProperty("PROD") @field:JsonProperty("PROD") var produtos: List<Produto>?,
    @JsonProperty("CRC") @field:JsonProperty("CRC") var crc: Int?,
    @JsonProperty("TERMINAL") @field:JsonProperty("TERMINAL") var terminalData: AuthModel
) : Serializable
