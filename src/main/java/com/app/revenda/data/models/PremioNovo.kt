/*
 * Maps a prize from the JSON keys PR, VU and VT. A premio above 10 is read as a range from its
 * first digit to its last, which the helpers count and label.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class PremioNovo (
    @JsonProperty("PR") var premio: Int = 0,
    @JsonProperty("VU") var valor: Double = 0.0,
    @JsonProperty("VT") var valorTotal: Double = 0.0): Serializable {

    @JsonIgnore
    fun premioSize(): Int {
        // Subtracting the digit chars gives an Int. For example, 15 yields 5-1+1 = 5 prizes, while
        // 10 or less counts as one.
        return if (premio > 10) {
            (premio.toString().last() - premio.toString().first()) + 1
        } else {
            1
        }
    }
    @JsonIgnore
    fun getPremioLabel(): String = if (premio > 10) "${premio.toString().first()}-${premio.toString().last()}º" else "${premio}º"

    @JsonIgnore
    override fun toString(): String {
        return "$premio"
    }

}
