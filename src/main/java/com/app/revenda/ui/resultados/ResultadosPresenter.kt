/*
 * Fetches a lottery result for a chosen date and lottery, reusing a cached copy when the server
 * sends no new ticket, and shows or prints it. solicitarResultado sends the cached crc with its
 * request. Its callback either stores the reply's dados in impressao and in the cache, or rebuilds
 * impressao from the cached JSON, then opens the ticket dialog. printBilhete prints whatever
 * impressao holds at that moment, so nothing is printed before a ticket has been loaded.
 */
package com.app.revenda.ui.resultados

import android.content.Context

import com.app.revenda.data.database.CacheType
import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.ImpressaoData
import com.app.revenda.data.models.Resultado
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.ApiResult
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer
import com.app.revenda.utils.CacheHelper
import com.app.revenda.utils.fromJSON
import com.app.revenda.utils.extensions.differenceInDays

import java.util.Date

class ResultadosPresenter(val apiInterface: ApiInterface,
                          val printer: Printer) : ResultadosContract.Presenter {

    private var view: ResultadosContract.View? = null

    var resposta: Resultado? = null

    private var isBoletoPrinted = false

    private var impressao: Impressao? = null

    override fun attachView(view: ResultadosContract.View) {
        this.view = view
    }

    override fun start() {

    }

    override fun solicitarResultado(dataEscolhida: Date, idLoteria: Int) {
        view?.showLoader(true, "Carregando...", "Carregando...")

        // A cached entry, when present, supplies both the crc sent to the server and the fallback
        // ticket used below.
        val cacheData = CacheHelper.getCacheData(CacheType.RESULTADOS, dataEscolhida, idLoteria)

        // crc is null when nothing is cached for this type, date and lottery.
        val data = mapOf (
            "data" to Date().differenceInDays(dataEscolhida),
            "lot" to idLoteria,
            "crc" to cacheData?.crc
        )

        apiInterface.sendEvent(RevendaAPIEvent.getResultados, data, ImpressaoData::class.java) { res: ApiResult<ImpressaoData> ->
            view?.showLoader(false)

            // An error is handled before data, and a reply with neither gets the generic alert.
            when {
                res.error != null -> view?.showAlert("Atenção!", res.error?.message)
                res.data != null -> {
                    if (res.data?.dados != null) {
                        impressao = res.data?.dados!!
                        // The reply's crc is saved with the ticket, as an empty string when
                        // absent, so the next request for the same date and lottery can send it.
                        CacheHelper.saveCacheData(CacheType.RESULTADOS, res.data?.dados!!, dataEscolhida, res.data?.crc ?: "", idLoteria)
                    } else {
                        // No new data from the server: fall back to the cached ticket
                        impressao = cacheData?.data?.fromJSON(Impressao::class.java)
                    }

                    // With neither the reply's dados nor a cached copy, the alert of a reply without
                    // data is shown.
                    impressao?.let { view?.showBilheteDialog(it) } ?: view?.showAlert("Erro!", "Houve algum problema ao processar a aposta.")
                }
                else -> view?.showAlert("Erro!", "Houve algum problema ao processar a aposta.")
            }
        }
    }

    override fun bilheteDidClose() {
        view?.clear()
        view?.close()
    }

    override fun printBilhete(context: Context) {
        impressao?.print(context, printer)
    }

    override fun detachView() {
        view = null
    }
}
