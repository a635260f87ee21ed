/*
 * One result line within a ResultadoModalidade; only DES is required, the other keys may be null.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

/**
 * PREMIOS is a list of strings, each kept as the raw text sent.
 */
class ResultadoItem(
    @JsonProperty("DES") val descricao: String,
    @JsonProperty("PREMIOS") val premios: List<String>?,
    @JsonProperty("SOMA") val soma: String?,
    @JsonProperty("RES") val resultado: String?
) : Serializable
