/*
 * Maps one ticket of a response from single-letter JSON keys. T nests further tickets of this same
 * type, and Kotlin callers that omit it get an empty mutable list.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class RespostaBilheteUnico(
    @JsonProperty("D") var dtConcurso: Long,
    @JsonProperty("L") var inLoteria: Int,
    @JsonProperty("R") var cdRaspadinha: Int,
    @JsonProperty("M") var idMovimento: Long,
    @JsonProperty("S") var cdSeguranca: String?,
    @JsonProperty("C") var idConcurso: Int,
    @JsonProperty("O") var resultado: String?,
    @JsonProperty("J") var nrJogo: Int,
    @JsonProperty("T") var teimosinhas: MutableList<RespostaBilheteUnico>? = mutableListOf(),
    @JsonProperty("MB") var milharBrinde: String?,
    @JsonProperty("MSG_CAB") var msgCabecalho: String?
): Serializable {
}
