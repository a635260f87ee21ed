/*
 * Groups the View contract, which exposes only a read-only apostaUnico.
 */
package com.app.revenda.ui.jogos

import com.app.revenda.data.models.ApostaUnico

interface JogosContract {

    interface View{
        val apostaUnico: ApostaUnico
    }

}
