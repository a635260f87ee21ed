/*
 * Defines the contract between the shopping-cart screen and its presenter. The presenter places
 * bets, prints, sends messages over WhatsApp and reacts to the receipt closing, and it reports
 * back through View calls such as showBilheteDialog, showAlert and clear.
 */
package com.app.revenda.ui.shopping_cart

import android.content.Context

import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.RespostaUnico
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import com.app.revenda.ui.main.MainActivity

interface ShopCartContract {
    interface View : BaseView {
        var parentActivity: MainActivity

        val apostaUnico: ApostaUnico

        fun showBilheteDialog(resposta: RespostaUnico)

        fun connectBluetoothPrinter()

        fun clear()

        fun close()

        fun chamarSplashParaAtualizar()

        fun showAlert(title: String, message: String?, callback: (() -> Unit)? = null)

        fun showToast(message: String)
    }

    interface Presenter : BasePresenter<View> {

        fun apostar(cpf: String, aposta: ApostaUnico, idRegiao: String, idTerminal: String)

        /**
         * The callback has the same () -> Unit type as the completion function the receipt dialog
         * gives its print listener.
         */
        fun printBilhete(context: Context, callback: () -> Unit)

        fun sendWhatsapp(context: Context, celular: String, tipo: String)

        fun bilheteDidClose()

    }
}
