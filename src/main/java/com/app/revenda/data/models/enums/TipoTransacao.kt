/*
 * Transaction kinds; APOSTA is the only one and displays as "Aposta".
 */
package com.app.revenda.data.models.enums

enum class TipoTransacao {
    APOSTA;

    override fun toString(): String =
        when(this){
            APOSTA -> "Aposta"
        }

}
