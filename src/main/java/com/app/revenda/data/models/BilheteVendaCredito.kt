/*
 * Jackson-mapped record read from short JSON keys, such as ter and dt; codigo and valorTotal may
 * be null.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class BilheteVendaCredito(
    @JsonProperty("ter")
    val agente: String,
    @JsonProperty("dt")
    val dataEmissao: String,
    @JsonProperty("codigo_acesso")
    val codigo: String?,
    @JsonProperty("vl")
    val valorTotal: Float?
) : Serializable {
    /**
     * Left out of JSON by JsonIgnore; it starts empty and is set after construction.
     */
    @JsonIgnore
    var celularCliente: String = ""
}
