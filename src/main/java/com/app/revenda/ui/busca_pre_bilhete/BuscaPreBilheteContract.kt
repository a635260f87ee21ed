/*
 * Defines the view and presenter pair for looking up a pre-ticket by code: the presenter runs the
 * search, and the view shows messages or opens the ticket listing with the result.
 */
package com.app.revenda.ui.busca_pre_bilhete

import android.content.Context

import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import com.app.revenda.ui.main.MainActivity

interface BuscaPreBilheteContract {
    interface View: BaseView {
        var parentActivity: MainActivity
        fun showToast(message: String)
        fun chamaListagemComBilhete(bilhetes: BuscaBilhete)

    }

    interface Presenter: BasePresenter<View> {
        fun buscar(codigo_pre_bilhete: String)
        fun print(context: Context)
    }
}
