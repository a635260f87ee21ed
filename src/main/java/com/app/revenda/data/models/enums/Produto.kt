package com.app.revenda.data.models.enums

import com.app.revenda.R
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Bet products, each with a numeric id serialized through Jackson's JsonProperty and a display
 * string.
 */
enum class Produto(@JsonProperty val id: Int) {
    Pickshow(21),
    Tradicional(19),
    super25(20);

    val string: String
        get() = when(this){
            super25 -> "super25"
            Pickshow -> "Pickshow"
            Tradicional -> "Tradicional"
        }

    /**
     * Returns the same drawable for every constant.
     */
    fun logoRes(): Int =
        R.drawable.ic_bilhete_tradicional
}
