/*
 * Pairs the day-summary view, which displays a summary and short messages, with a presenter that
 * adds printing of that summary.
 */
package com.app.revenda.ui.resumo_dia

import android.content.Context

import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView

interface ResumoContract {

    interface View : BaseView {
        fun showResumoDia(resumo: ResumoDiaModel)
        fun showToast(message: String)
    }

    interface Presenter : BasePresenter<View> {
        fun printResumo(context: Context)
    }
}
