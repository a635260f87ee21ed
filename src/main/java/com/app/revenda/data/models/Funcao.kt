/*
 * Describes one app option read from JSON: nome, ordem, id, label, two icon strings, a link and a
 * color, all required and read-only; AppConfig holds a nullable list of these under OPC_APP. Each
 * property carries JsonProperty on both the constructor parameter and the backing field, so the
 * same upper-case key applies whether Jackson goes through the constructor or the field.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class Funcao(
    @JsonProperty("NO_OPC_APP")
    @field:JsonProperty("NO_OPC_APP")
    val nome: String,
    @JsonProperty("NR_ORD_OPC_APP")
    @field:JsonProperty("NR_ORD_OPC_APP")
    val ordem: Int,
    @JsonProperty("ID_OPC_APP")
    @field:JsonProperty("ID_OPC_APP")
    val id: Int,
    @JsonProperty("DS_OPC_APP")
    @field:JsonProperty("DS_OPC_APP")
    val dsLabel: String,
    /**
     * Icone da função
     */
    @JsonProperty("IM_ICO_OPC_APP")
    @field:JsonProperty("IM_ICO_OPC_APP")
    val imIcone: String,
    /**
     * Icone no menu lateral
     */
    @JsonProperty("IM_ICO_MENU_OPC_APP")
    @field:JsonProperty("IM_ICO_MENU_OPC_APP")
    val imIconeLateral: String,
    /**
     * Link da função
     */
    @JsonProperty("DS_LINK_OPC_APP")
    @field:JsonProperty("DS_LINK_OPC_APP")
    val dsLink: String,
    /**
     * Cor da função
     */
    @JsonProperty("DS_COR_OPC_APP")
    @field:JsonProperty("DS_COR_OPC_APP")
    val dsCor: String
) :
    Serializable {
    /**
     * Returns only nome, so string conversion, including string templates and anything that shows
     * an object through toString, displays just the option's name.
     */
    override fun toString(): String {
        return nome
    }
}
