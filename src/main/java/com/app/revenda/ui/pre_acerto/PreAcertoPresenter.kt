/*
 * Drives the pre-settlement screen through a nullable view reference set by attachView. Each
 * action shows a loader, sends one API event and hides the loader in the response callback. After
 * a detachView, view updates are skipped, but callbacks passed in by the caller still run. start
 * loads the balance. A successful cash pre-settlement stores its receipt so printComprovante can
 * print it later.
 */
package com.app.revenda.ui.pre_acerto

import android.content.Context

import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.PixModel
import com.app.revenda.data.models.PixStatus
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer

class PreAcertoPresenter(val apiService: ApiInterface, val printer: Printer): PreAcertoContract.Presenter {
    /**
     * Holds the last receipt returned by enviarPreAcertoDinheiro. It stays null until one
     * succeeds, and printComprovante then does nothing.
     */
    private var impressao: Impressao? = null
    private var saldoAtual: Float = 0f
    private var view: PreAcertoContract.View? = null

    /**
     * Updates the field and the displayed balance together.
     */
    private fun setSaldoAtual(value: Float) {
        saldoAtual = value
        view?.showSaldoAtual(value)
    }

    override fun attachView(view: PreAcertoContract.View) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    override fun enviarPreAcertoDinheiro(
        valor: Float,
        valorDespesa: Float,
        idPromotor: String,
        senha: String
    ) {
        view?.showLoader(true, "", "Enviando Pre-acerto...")
        // Sends the promoter ID, password and both amounts. The reply is parsed as an Impressao
        // receipt.
        apiService.sendEvent(
            RevendaAPIEvent.enviarPreAcertoDinheiro,
            data = mapOf(
                "id_promotor" to idPromotor,
                "senha" to senha,
                "valor" to valor,
                "valor_despesa" to valorDespesa,
            ),
            Impressao::class.java
        ) { res ->
            view?.showLoader(false)
            // On failure the form is not cleared, so the entered values stay for a retry.
            if (res.error != null) {
                view?.showAlert("Atenção", "Não foi possível incluir Pré-Acerto!")
            } else {
                // Assumes a reply without an error always carries data, because !! throws if it is
                // null.
                this.impressao = res.data!!
                this.view?.showComprovante(res.data!!)
                this.view?.clearForm()
            }
        }
    }

    override fun gerarPix(
        valorBoleto: Float,
        callBack: (pix: PixModel) -> Unit
    ) {
        view?.showLoader(true, null, null)

        apiService.sendEvent(
            RevendaAPIEvent.enviarPreAcertoPix,
            data = mapOf("valor" to valorBoleto),
            PixModel::class.java
        ) { res ->
            view?.showLoader(false)
            if (res.error != null) {
                // Shows the server's message if there is one, otherwise a fixed text.
                view?.showAlert("Atenção", res.error?.message ?: "Não foi possível gerar Pré-Acerto!")
            } else {
                view?.showToast("Pix gerado com sucesso!")
                callBack(res.data!!)
            }
        }
    }

    private fun printBoleto(boleto: PixModel) {
    }

    /**
     * Needs a Context for the print call and uses the receipt stored by the last successful send.
     */
    fun printComprovante(context: Context) {
        impressao?.let {
            it.print(context, printer)
        }
    }

    override fun start() {
        view?.showLoader(true, null, "Carregando Saldo...")
        // The error is not checked. A missing value, such as from a failed request, shows a
        // balance of 0.
        apiService.sendEvent(RevendaAPIEvent.getSaldoAtual, data = null, Float::class.java) { res ->
            view?.showLoader(false)
            setSaldoAtual(res.data ?: 0f)
        }
    }

    override fun verificarPagamentoPix(idPix: String, callBack: (paid: Boolean) -> Unit) {
        view?.showLoader(true, null, null)
        apiService.sendEvent(
            RevendaAPIEvent.validarPreAcertoPix,
            data = mapOf("id" to idPix),
            PixStatus::class.java
        ) { res ->
            view?.showLoader(false)
            if (res.error != null) {
                view?.showAlert("Atenção", res.error?.message ?: "Não foi possível gerar Pré-Acerto!")
            } else {
                // Only the exact status "Pago" gives true. Any other status, or a missing body,
                // gives false.
                callBack(res.data?.status == "Pago")
            }
        }
    }
}
