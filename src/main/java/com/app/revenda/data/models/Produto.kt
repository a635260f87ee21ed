/*
 * Holds one product read from JSON by Jackson. Each property is bound to an uppercase key on both
 * the constructor parameter and the backing field. It carries display flags, keyboard type, and
 * nested lotteries and modalities.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Only IM_ICO_MENU, QT_FX_TEIM, LOT and MODAL are nullable; Kotlin rejects null for every other
 * parameter.
 */
data class Produto(
    @JsonProperty("NO_PROD") @field:JsonProperty("NO_PROD") val nomeProduto: String,
    @JsonProperty("NR_ORD") @field:JsonProperty("NR_ORD") val ordem: Int,
    @JsonProperty("ID_PROD") @field:JsonProperty("ID_PROD") val idProduto: Int,
    @JsonProperty("DS_PROD") @field:JsonProperty("DS_PROD") val dsProduto: String,
    @JsonProperty("IM_ICO") @field:JsonProperty("IM_ICO") val icone: String,
    @JsonProperty("IM_ICO_MENU") @field:JsonProperty("IM_ICO_MENU") val iconeLateral: String?,
    @JsonProperty("DS_LINK") @field:JsonProperty("DS_LINK") val dsLink: String,
    @JsonProperty("DS_COR") @field:JsonProperty("DS_COR") val dsCor: String,
    @JsonProperty("IN_USA_MULT_PALP") @field:JsonProperty("IN_USA_MULT_PALP") val inMultiploPalpite: Int,
    @JsonProperty("TP_TEC") @field:JsonProperty("TP_TEC") val tipoTeclado: Int,
    @JsonProperty("IN_EXIB_MODAL") @field:JsonProperty("IN_EXIB_MODAL") val exibirModalidade: Boolean,
    @JsonProperty("IN_EXIB_LOT") @field:JsonProperty("IN_EXIB_LOT") val exibirLoterias: Boolean,
    @JsonProperty("IN_EXIB_PREM") @field:JsonProperty("IN_EXIB_PREM") val exibirPremios: Boolean,
    @JsonProperty("IN_USA_PROG") @field:JsonProperty("IN_USA_PROG") val usaPrognosticos: Boolean,
    @JsonProperty("IN_EXIB_DT_JOGO") @field:JsonProperty("IN_EXIB_DT_JOGO") val exibirData: Boolean,
    @JsonProperty("IN_TP_ROT") @field:JsonProperty("IN_TP_ROT") val tipoRotuloModalidades: String,
    @JsonProperty("QT_FX_TEIM") @field:JsonProperty("QT_FX_TEIM") val faixasTeimosinhas: List<Int>?,
    @JsonProperty("LOT") @field:JsonProperty("LOT") val loterias: List<Loteria>?,
    @JsonProperty("MODAL") @field:JsonProperty("MODAL") val modalidades: List<Modalidade>?

    ) : Serializable {
    // Returns only the description, replacing the data-class default, so any text rendering of a
    // product shows dsProduto.
    override fun toString(): String {
        return dsProduto
    }

    // Scans modalidades in order and returns the first whose idModalidade equals the argument, so
    // with duplicate ids the earliest wins. Returns null when the list is null or nothing matches.
    fun getModalidade(idModalidade : String): Modalidade? {
        return modalidades?.firstOrNull {
            it.idModalidade == idModalidade
        }
    }
}
