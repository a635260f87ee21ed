/*
 * Sends a credit-sale request to the remote API and prints the returned ticket as a receipt.
 * vender splits the phone number into country, area and local parts and calls sendEvent. On
 * success it stores the ticket in bilheteCredito and passes it to the attached view. printBilhete
 * later reads that stored ticket, so calling it before a successful sale prints blank fields.
 * Every view call goes through view?, so results that arrive after detachView are dropped.
 */
package com.app.revenda.ui.venda_credito

import android.content.Context
import android.graphics.Typeface
import com.app.revenda.R
import com.app.revenda.TicketBuilder
import com.app.revenda.TicketItemAlign
import com.app.revenda.data.models.BilheteVendaCredito
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer
import com.app.revenda.utils.bitmapFrom
import com.app.revenda.utils.extensions.formatMoney

class VendaCreditoPresenter(val apiInterface: ApiInterface, val printer: Printer) : VendaCreditoContract.Presenter {

    private var view: VendaCreditoContract.View? = null

    /**
     * Holds the ticket from the last successful sale; each success replaces it, and an error
     * leaves it unchanged.
     */
    private  var bilheteCredito: BilheteVendaCredito? = null

    override fun attachView(view: VendaCreditoContract.View) {
        this.view = view
    }

    override fun start() {

    }

    override fun detachView() {
        this.view = null
    }

    override fun vender(valor: Float, cellPhone: String, cellPhoneMasked: String) {
        // cellPhone is expected as DDI (2 digits) + DDD (2 digits) + number
        val ddi = cellPhone.substring(0, 2)
        // For "5511987654321", ddi is "55", ddd is "11" and telefone is "987654321"; a string
        // shorter than 4 characters throws StringIndexOutOfBoundsException before any request is
        // sent.
        val ddd = cellPhone.substring(2, 4)
        val telefone = cellPhone.substring(4)

        val args = mapOf(
                "VLR_CREDITO" to valor,
                "NR_DDI" to ddi,
                "NR_DDD" to ddd,
                "NR_TELEFONE" to telefone
        )

        view?.showLoader(true, "Enviando solicitação...", "Enviando solicitação...")
        apiInterface.sendEvent(RevendaAPIEvent.venderCredito, args, BilheteVendaCredito::class.java,
                { res ->
                    view?.showLoader(false, null, null)
                    val data = res.data;
                    // Both an error and a response with no data and no error end in an alert; in
                    // the second case the message is empty.
                    if (res.error == null && data != null) {
                        // The masked number replaces the server's value, so the view shows the
                        // phone as the user entered it.
                        data.celularCliente = cellPhoneMasked
                        bilheteCredito = data
                        view?.showBilheteCredito(data)
                    } else
                        view?.showAlert("Atenção", res.error?.message ?: "")
                }
        )
    }

    override fun printBilhete(context: Context) {

        // Each missing ticket field prints as an empty string, and the QR code encodes the same
        // credit code that is printed in bold above it.
        val builder = TicketBuilder()
                .image(img = bitmapFrom(context, R.drawable.logo))
                .text(str = "COMPROVANTE DE CRÉDITO", align = TicketItemAlign.Center)
                .line()
                .text("TERMINAL: ", typeface = Typeface.DEFAULT_BOLD)
                .text(bilheteCredito?.agente?: "")
                .text("EMISSÃO: ", typeface = Typeface.DEFAULT_BOLD)
                .text(bilheteCredito?.dataEmissao ?: "")
                .line()
                .text("CÓDIGO DE CRÉDITO", align = TicketItemAlign.Center)
                .text(bilheteCredito?.codigo?:"", align = TicketItemAlign.Center, typeface = Typeface.DEFAULT_BOLD)
                .line()
                .text("TOTAL: ", typeface = Typeface.DEFAULT_BOLD)
                .text(bilheteCredito?.valorTotal?.formatMoney()?:"")
                .line()
                .qrCode(bilheteCredito?.codigo ?: "")
                .text("Verifique seu extrato e suas", align = TicketItemAlign.Center)

        val printData = builder.build()

        printer.printImage(printData)
    }
}
