/*
 * Loads the day summary from the API when started and renders it into a printable ticket on
 * request. start shows a loader, sends the resumoDia event with no parameters and stores the reply
 * in resumo before checking it, so a failed request leaves resumo null. printResumo reads resumo
 * at call time and prints empty fields, and the text null for the count, until a summary has
 * arrived.
 */
package com.app.revenda.ui.resumo_dia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface

import com.app.revenda.R
import com.app.revenda.TicketBuilder
import com.app.revenda.TicketItemAlign
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.ApiResult
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer
import com.app.revenda.utils.bitmapFrom
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.formatMoney

class ResumoPresenter(
    val apiService: ApiInterface,
    val printer: Printer
) : ResumoContract.Presenter {

    private var resumo: ResumoDiaModel? = null

    private var view: ResumoContract.View? = null



    override fun attachView(view: ResumoContract.View) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    override fun printResumo(context: Context) {
        // Items are added in call order; each bold label passes dropLine = false and is followed
        // by the text of its value.
        val bitmap: Bitmap = TicketBuilder()
                .image(bitmapFrom(context, R.drawable.logo))
                .line()
                .text("COMPROVANTE DO RESUMO DO DIA", align = TicketItemAlign.Center)
                .line()
                .text("Data Emissão: ", Typeface.DEFAULT_BOLD, dropLine = false)
                .text(resumo?.dataEmissao?.asString("dd/MM/yyyy - HH:mm") ?: "")
                .text("Terminal: ", Typeface.DEFAULT_BOLD, dropLine = false)
                .text(resumo?.terminal ?: "")
                .text("Quantidade: ", Typeface.DEFAULT_BOLD, dropLine = false)
                .text("${resumo?.quantidade}")
                .line()
                .text("TOTAL: ", Typeface.DEFAULT_BOLD, dropLine = false)
                .text(resumo?.valorTotal?.formatMoney() ?: "")
                .line()
                .text("Verifique seu extrato e suas", align = TicketItemAlign.Center)
                .text("apostas em www.sorteio.example", align = TicketItemAlign.Center)
                .text("Verifique seu extrato e suas", align = TicketItemAlign.Center)
                .build()

        printer.printImage(bitmap)
    }

    override fun start() {
        view?.showLoader(true, message = "Buscando resumo do dia!")

        apiService.sendEvent(RevendaAPIEvent.resumoDia, null, ResumoDiaModel::class.java) { res: ApiResult<ResumoDiaModel> ->
            view?.showLoader(false)

            resumo = res.data

            // An error and a missing body both end in the toast without the summary being shown,
            // but resumo has already been overwritten in either case.
            if (res.error != null || resumo == null) {
                view?.showToast("Erro ao buscar RESUMO DO DIA!")
                return@sendEvent
            }

            // The !! holds because the null case returned above.
            view?.showResumoDia(resumo!!)
        }
    }



}
