/*
 * Holds one modality's settings as read from JSON with upper-case keys, plus three derived
 * members. Each parameter carries @JsonProperty on both the parameter and the field, so Jackson
 * binds the constructor argument and the field to the same key. After construction, isCombinada is
 * fixed from combinacoes, and lstCombinacoes re-parses that same string on every read. The produto
 * link is kept out of JSON and has to be assigned by the caller.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Being a data class, equals, hashCode and copy use only the constructor parameters, so produto
 * and isCombinada never affect equality.
 */
data class Modalidade (

        @JsonProperty("NO_MODAL") @field:JsonProperty("NO_MODAL") val nomeModalidade: String?,

        @JsonProperty("NR_ORD_NO_PROD") @field:JsonProperty("NR_ORD_NO_PROD") val nrOrdemNoProduto: Int,

        @JsonProperty("ID_MODAL") @field:JsonProperty("ID_MODAL") val idModalidade: String,

        @JsonProperty("DS_SIG") @field:JsonProperty("DS_SIG") val dsSigla: String,

        @JsonProperty("DS_MODAL") @field:JsonProperty("DS_MODAL") val dsModalidade: String,

        @JsonProperty("QT_MIN") @field:JsonProperty("QT_MIN") var qtMinCaracteresPalpite: Int,

        @JsonProperty("QT_MAX") @field:JsonProperty("QT_MAX") var qtMaxCaracteresPalpite: Int,

        @JsonProperty("VL_LIM_AP") @field:JsonProperty("VL_LIM_AP") val vlLimiteAposta: Int,

        @JsonProperty("IN_PALP_ORD") @field:JsonProperty("IN_PALP_ORD") val ordenarPalpites: Boolean,

        @JsonProperty("IN_COT_PREM") @field:JsonProperty("IN_COT_PREM") val usaCotacaoPremios: Boolean,

        @JsonProperty("QT_RANGE_MIN") @field:JsonProperty("QT_RANGE_MIN") val rangeMin: Int,

        @JsonProperty("QT_RANGE_MAX") @field:JsonProperty("QT_RANGE_MAX") val rangeMax: Long,                  // Valor máximo de palpites

        @JsonProperty("QT_DIG_PALP") @field:JsonProperty("QT_DIG_PALP") val palpiteQtDigitos: Int,     // quantos digitos tem o palpite (por exemplo, grupo, centena, duque etc...)

        @JsonProperty("IN_PERM_VL_AP") @field:JsonProperty("IN_PERM_VL_AP") val exibirCampoValorAposta: Boolean,    // Modalidade permite informar valor de aposta ?

        @JsonProperty("IN_PERM_FAT_VL_AP") @field:JsonProperty("IN_PERM_FAT_VL_AP") val exibirCampoFatorMultiplicacaoDivisao: Boolean,   // "FAT" de fator multiplicação ou divisão da aposta

        @JsonProperty("RPT") @field:JsonProperty("RPT") val podeRepetirDezena: Boolean,

        @JsonProperty("IN_TP_CALC_COMB") @field:JsonProperty("IN_TP_CALC_COMB") val calculoCombinada: Int,

        @JsonProperty("CD_COMB") @field:JsonProperty("CD_COMB") val combinacoes: String?,

        @JsonProperty("VL_COT") @field:JsonProperty("VL_COT") val vlCotacao: List<Int>?,

        @JsonProperty("VL_AP_PAD") @field:JsonProperty("VL_AP_PAD") val cdValores: List<Double>?,

        @JsonProperty("QT_PREMIOS_TELA_PRINCIPAL") @field:JsonProperty("QT_PREMIOS_TELA_PRINCIPAL") val qtPremiosTelaPrincipal: Int?,        // Serve para customizar a quantidade de prêmios exibidos na tela principal de palpites.

        @JsonProperty("QT_PROG_PALP") @field:JsonProperty("QT_PROG_PALP") val prognosticoMaxPalpitesSelecionaveis: List<Int>?,

        @JsonProperty("CD_PREM") @field:JsonProperty("CD_PREM") val cdPremios: List<Int>?,

        @JsonProperty("ID_VALENDO") @field:JsonProperty("ID_VALENDO") val lstIdModalidadeValendo: List<String>?,

        @JsonProperty("IN_CALCULO") @field:JsonProperty("IN_CALCULO") var tipoCalculoVlPalpite: List<String>?

): Serializable {

        // Never read from or written to JSON, so it stays null until code outside this class sets
        // it.
        @JsonIgnore
        var produto: Produto? = null

        // Computed once when the object is built and not recomputed afterwards. A null combinacoes
        // gives false.
        @JsonIgnore
        var isCombinada: Boolean = combinacoes?.contains("(+)") ?: false

        // The declared type is nullable, but this getter never returns null: a null or empty
        // combinacoes yields an empty list.
        val lstCombinacoes: List<String>?
                get() =
                        if (!combinacoes.isNullOrEmpty()) {
                                // For example, "(+)(12)-(34)" becomes "(12)-(34)", then "12-34",
                                // then ["12", "34"]. Empty pieces from a leading, trailing or
                                // doubled "-" are filtered out.
                                combinacoes
                                        .replace("(+)", "")
                                        .replace("(", "")
                                        .replace(")", "")
                                        .split("-").filter { it != "" }
                        }
                        else emptyList()

        // Renders the modality as its description text alone.
        override fun toString() = dsModalidade
}
