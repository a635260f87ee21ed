/*
 * Defines the contract between the results screen and its presenter: the presenter fetches a
 * result for a chosen date and lottery id, and drives the view to show the ticket dialog, toasts,
 * alerts or close.
 */
package com.app.revenda.ui.resultados

import android.content.Context
import com.app.revenda.data.models.Impressao
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import java.util.Date

interface ResultadosContract {
    interface View : BaseView {
        fun showBilheteDialog(resposta: Impressao)
        fun showToast(message: String)
        fun clear()
        fun showAlert(title: String, message: String?)
        fun close()
    }

    interface Presenter : BasePresenter<View> {
        fun solicitarResultado(dataEscolhida: Date, idLoteria: Int)
        fun bilheteDidClose()
        fun printBilhete(context: Context)
    }
}
