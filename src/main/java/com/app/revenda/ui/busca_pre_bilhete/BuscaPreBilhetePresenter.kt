/*
 * Sends the typed code, together with the activity's terminal and region IDs, as a pre-ticket
 * search event and turns the reply into view calls. The loader is hidden, the view navigates only
 * when tickets come back, and a toast reports every outcome. The view is held between attachView
 * and detachView, and results that arrive after detach are dropped by the safe calls.
 */
package com.app.revenda.ui.busca_pre_bilhete

import android.content.Context

import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer

class BuscaPreBilhetePresenter(val apiService: ApiInterface, val printer: Printer) : BuscaPreBilheteContract.Presenter {

    private var view: BuscaPreBilheteContract.View? = null
    override fun attachView(view: BuscaPreBilheteContract.View) {
        this.view = view
    }

    override fun start() {

    }

    override fun buscar(codigo_pre_bilhete: String) {
        view?.showLoader(true, null, "Buscando ...")
        // Reads the IDs through the attached view, so buscar must only be called while a view is
        // attached.
        val terminal = view!!.parentActivity.idTerminal
        val idRegiao = view!!.parentActivity.idRegiao
        
        apiService.sendEvent(
                RevendaAPIEvent.buscaPreBilhete,
                mapOf("terminal" to terminal,
                      "regiao" to idRegiao,
                      "codigo_pre_bilhete" to codigo_pre_bilhete
                ),
                BuscaBilhete::class.java
        )
        { res ->
            view?.showLoader(false)
            val message: String

            if (res.error == null && res.data != null) {
                val bilhetes = res.data as BuscaBilhete
                // A successful reply with an empty list counts as not found, and no screen is
                // opened.
                if (bilhetes.bilhetes.isEmpty()){
                    message = "Não achou o pré-bilhete informado!!"
                } else {
                    view?.chamaListagemComBilhete(bilhetes)
                    message = "Pré-Bilhete recuperado!"
                }

            } else {
                message = "Erro ao buscar ..."
            }
            this.view?.showToast(message)
        }
    }

    override fun print(context: Context) {
    }

    override fun detachView() {
        view = null
    }
}
