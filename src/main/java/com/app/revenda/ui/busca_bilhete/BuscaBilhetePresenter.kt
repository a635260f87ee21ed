/*
 * Runs ticket searches through the API and reports back through the attached view. buscarQR slices
 * a scanned payload into terminal, game number and a formatted date, then reuses buscar, so both
 * paths send the same request. The view is held only between attachView and detachView, and every
 * call on it is a safe call, so responses that arrive after detach are dropped.
 */
package com.app.revenda.ui.busca_bilhete

import android.content.Context

import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer

class BuscaBilhetePresenter(val apiService: ApiInterface, val printer: Printer): BuscaBilheteContract.Presenter {

    private var view: BuscaBilheteContract.View? = null

    override fun start() {
    }

    override fun attachView(view: BuscaBilheteContract.View) {
        this.view = view
    }

    override fun buscar(terminal: String, data: String, nrJogo: String) {
        view?.showLoader(true, message = "Buscando ...")

        // Seconds are appended to the date, so a value in dd/MM/yyyy HH:mm form is sent as
        // dd/MM/yyyy HH:mm:00.
        val params = mapOf(
                "terminal" to terminal,
                "data" to "$data:00",
                "nr_jogo" to nrJogo
        )
        apiService.sendEvent(
                RevendaAPIEvent.buscaBilhete, params, BuscaBilhete::class.java
        ) { res ->
            view?.showLoader(false)
            // An error or missing data counts as failure. A successful response with an empty
            // ticket list gets its own message, and only a non-empty list opens the listing.
            if (res.error != null || res.data == null) {
                view?.showToast("Erro ao buscar ...")
            } else if (res.data!!.bilhetes.isNotEmpty()) {
                view?.chamaListagemComBilhete(res.data!!)
                view?.showToast("Bilhete recuperado!")
            } else {
                view?.showToast("Não achou o bilhete informado!!")
            }

        }
    }

    // QR payload: terminal (6), game number (5), then ddMMyyyyHHmm timestamp (12)
    override fun buscarQR(dados: String, senha: String) {
        // The payload needs at least 23 characters; a shorter one shows the search error. Characters
        // past 23 are ignored.
        if (dados.length < 23) {
            view?.showToast("Erro ao buscar ...")
            return
        }
        val terminal = dados.substring(0, 6)
        val nrJogo = dados.substring(6, 11)
        val timestamp = dados.substring(11, 23)
        // Rebuilds the 12 digits ddMMyyyyHHmm as dd/MM/yyyy HH:mm, which buscar then extends with
        // seconds.
        var data = ""
        data += timestamp.substring(0, 2)
        data += "/"
        data += timestamp.substring(2, 4)
        data += "/"
        data += timestamp.substring(4, 8)
        data += " "
        data += timestamp.substring(8, 10)
        data += ":"
        data += timestamp.substring(10, 12)


        this.buscar(terminal, data, nrJogo)
    }

    override fun detachView() {
        this.view = null
    }

    override fun print(context : Context) {
    }


}
