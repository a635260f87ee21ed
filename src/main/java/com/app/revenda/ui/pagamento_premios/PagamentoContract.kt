/*
 * Links the prize payment screen to its presenter: the view shows VerificaPremioResponse ticket
 * data and toasts, while the presenter searches, pays and prints.
 */
package com.app.revenda.ui.pagamento_premios

import android.content.Context
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView

interface PagamentoContract {
    interface View : BaseView {
        fun showInfoBilhete(bilhete: VerificaPremioResponse)
        fun showToast(message: String)
        fun showBilhete(verificaPremioResponse: VerificaPremioResponse)
    }

    interface Presenter : BasePresenter<View> {
        fun buscar(dados: String)
        /**
         * Every argument is passed as a String.
         */
        fun efetuarPagamento(idJogo: String,nrTransacao:String,pixTipo: String,pixChave: String)
        fun printBilhete(context: Context, terminalId: String , idTerminal: String )
    }
}
