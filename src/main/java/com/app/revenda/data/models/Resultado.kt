/*
 * Jackson model for a result response, where REGIAO, DATA and MODALIDADES may be absent or null.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

/**
 * MSG is non-null, so a payload lacking it fails to construct.
 */
class Resultado(
    @JsonProperty("REGIAO") val idRegiao: String?,
    @JsonProperty("DATA") val data: String?,
    @JsonProperty("MSG") val msg: String,
    @JsonProperty("MODALIDADES") val modalidades: List<ResultadoModalidade>?
) : Serializable {
}
