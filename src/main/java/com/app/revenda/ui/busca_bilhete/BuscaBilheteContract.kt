/*
 * Pairs the ticket-search screen with its presenter. The presenter runs searches from typed fields
 * or from a QR payload, then calls back into the view to show results, loader state and toast
 * messages.
 */
package com.app.revenda.ui.busca_bilhete

import android.content.Context

import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import com.app.revenda.ui.main.MainActivity

interface BuscaBilheteContract {

    interface View : BaseView  {
        fun chamaListagemComBilhete(bilhetes: BuscaBilhete)
        fun showToast(message : String)
        var parentActivity: MainActivity
    }

    interface Presenter : BasePresenter<View> {
        fun buscar(terminal: String, data: String, nrJogo: String)
        fun buscarQR(dados: String, senha: String)
        fun print(context : Context)
    }
}
