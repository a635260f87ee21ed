/*
 * Contract between the statement screen and its presenter. The presenter fetches a statement for a
 * date range, optionally with a promoter id and password, and prints it. The view holds the
 * listing and statement types, date setters, alerts, toasts and the ticket display.
 */
package com.app.revenda.ui.extrato

import android.content.Context
import com.app.revenda.data.models.Impressao
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import java.util.Date

interface ExtratoContract {

    interface Presenter : BasePresenter<View> {
        fun buscarExtrato(dataInicial: Date?, dataFinal: Date?, idPromotor: String? = null, senha: String? = null)
        fun printExtrato(context: Context)
    }

    interface View : BaseView {
        var tipoListagem: String
        var tipoExtrato: String
        fun setDataInicial(dataInicial: Date)
        fun setDataFinal(dataFinal: Date)
        fun showAlert(title: String, message: String)
        fun showToast(message: String)
        fun showBilheteExtrato(extrato: Impressao)
    }
}
