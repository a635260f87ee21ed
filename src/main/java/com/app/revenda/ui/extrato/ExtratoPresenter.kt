/*
 * Fetches an extract from the API, keeps the last one received and prints it on request.
 * attachView must come first, since every screen update goes through the nullable view and is
 * skipped without it. buscarExtrato picks one of two request shapes from the view's tipoListagem.
 * The "extrato" listing goes through buscarExtratoNormal with a date range and a cached crc. Other
 * listings send a single date plus promoter id and password. Either success path stores the result
 * in impressao, which printExtrato later prints.
 */
package com.app.revenda.ui.extrato

import android.content.Context
import com.app.revenda.data.database.CacheData
import com.app.revenda.data.database.CacheType
import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.ImpressaoData
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer
import com.app.revenda.utils.CacheHelper
import com.app.revenda.utils.extensions.addDays
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.fromJSON
import java.util.Calendar
import java.util.Date

class ExtratoPresenter(val apiInterface: ApiInterface, val printer: Printer) : ExtratoContract.Presenter {

    /**
     * Cleared by detachView, so callbacks that finish afterwards update nothing.
     */
    private var view: ExtratoContract.View? = null

    /**
     * Holds what printExtrato prints; it stays null until a reply, or the cache, yields an
     * extract.
     */
    private var impressao: Impressao? = null

    private var dataInicial: Date? = null
    private var dataFinal: Date? = null

    override fun attachView(view: ExtratoContract.View) {
        this.view = view
    }

    override fun buscarExtrato(dataInicial: Date?, dataFinal: Date?, idPromotor: String?, senha: String?) {
        view?.showLoader(true, null, "Carregando...")
        // Only the "extrato" listing uses the ranged, cached request, which shows the loader again
        // itself.
        if (view?.tipoListagem == "extrato") {
            buscarExtratoNormal(dataInicial, dataFinal)
            return
        }
        // dataInicial must be non-null here or the !! throws; this request sends only the start
        // date, with the promoter id and password.
        apiInterface
                .sendEvent(RevendaAPIEvent.buscarExtrato, data = mapOf(
                        "data" to dataInicial!!.asString("dd/MM/yyyy"),
                        "tipo_extrato" to view?.tipoListagem,
                        "id_promotor" to idPromotor,
                        "senha" to senha
                        ), type = Impressao::class.java){ res ->
                    view?.showLoader(false)
                    if(res.error == null){
                        // Kept for printExtrato as well as shown.
                        impressao = res.data!!
                        view?.showBilheteExtrato(res.data!!)
                    }else{
                        view?.showAlert("Aviso!",res.error!!.message!!)
                    }
                }
    }

    fun buscarExtratoNormal(dataInicial: Date?, dataFinal: Date?){
        view?.showLoader(true, null, "Carregando...")
        // The cache entry is keyed by type, start date and 0. Its crc goes with the request, and
        // the reply may then carry no dados, which is handled below.
        val cache: CacheData? = CacheHelper.getCacheData(CacheType.EXTRATO, dataInicial!!, 0)
        apiInterface
                .sendEvent(RevendaAPIEvent.buscarExtrato, data = mapOf(
                        "data" to dataInicial.asString("dd/MM/yyyy"),
                        "data_final" to dataFinal!!.asString("dd/MM/yyyy"),
                        "tipo_extrato" to view?.tipoListagem,
                        "crc" to cache?.crc
                ), type = ImpressaoData::class.java){ res ->
                    view?.showLoader(false)
                    if(res.error == null){
                        if(res.data?.dados != null) {
                            impressao = res.data?.dados!!
                            // Stores the fresh dados under the same start-date key read above,
                            // with the reply's crc or an empty crc when none comes.
                            CacheHelper.saveCacheData(CacheType.EXTRATO, res.data?.dados!!, dataInicial, res.data?.crc ?: "", 0)
                        }else{
                            // no new data from the server: fall back to the cached extract
                            impressao = if(cache?.data != null) {
                                cache.data!!.fromJSON(Impressao::class.java)
                            }else{
                                null
                            }
                        }
                        // Needs either server dados or a cached copy. Otherwise impressao is null
                        // and the alert of a reply without data is shown, as for the results.
                        impressao?.let { view?.showBilheteExtrato(it) } ?: view?.showAlert("Aviso!", "Houve algum problema ao processar a aposta.")
                    }else{
                        view?.showAlert("Aviso!",res.error!!.message!!)
                    }
                }
    }

    override fun detachView() {
        view = null
    }

    override fun printExtrato(context: Context) {
        // Does nothing until a request has set impressao.
        impressao?.print(context, printer)
    }

    override fun start() {
        val calendario = Calendar.getInstance()
        // Example: with tipoExtrato "diario" both dates start at the current time; any other value
        // sets the start to calendario.time.addDays(-1).
        if(view?.tipoExtrato == "diario") {
            dataInicial = calendario.time
            view?.setDataInicial(calendario.time)
        }else{
            dataInicial = calendario.time.addDays(-1)
            view?.setDataInicial(calendario.time.addDays(-1))
        }
        dataFinal = calendario.time
        view?.setDataFinal(calendario.time)
    }

}
