/*
 * Maps a response keyed by single letters whose B list holds RespostaBilheteUnico tickets, empty
 * by default for Kotlin callers.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class RespostaUnico(
    @JsonProperty("I") var idTransacao: Int?,
    @JsonProperty("S") var cdSegurancaUnico: String?,
    @JsonProperty("U") var idBilheteUnico: String?,
    @JsonProperty("A") var dtAposta: Long,
    @JsonProperty("B") var bilhetes: MutableList<RespostaBilheteUnico>? = mutableListOf()
)  : Serializable {

}
