/*
 * Maps one bet from JSON: modality id, repeat count, guesses, prize entries and bet value, all
 * under uppercase keys.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class Jogo(
    @JsonProperty("ID_MODALIDADE") var idModalidade: String,
    @JsonProperty("NR_REPETICAO") var nrRepeticao: Int,
    @JsonProperty("DS_PALPITE") var palpites: MutableList<String>,
    @JsonProperty("IN_PREMIO") var premios: List<PremioNovo>,
    @JsonProperty("VL_APOSTA") var vlAposta: Double,
) : Serializable
