/*
 * Turns a scanned ticket code into an origin terminal, game number and bet date, and sends them
 * with the region and the local terminal id as a verificarPremioBilhete event. buscar sends the
 * event with in_operacao Consulta, and efetuarPagamento sends it with Pgto plus the PIX fields.
 * Each reply with data is stored in infoPremioBilhete and passed to the attached view.
 * printBilhete builds a receipt image from that stored reply and the parsed fields, and prints it
 * once. buscar must parse a code first, because efetuarPagamento and printBilhete read the
 * lateinit fields it sets.
 */
package com.app.revenda.ui.pagamento_premios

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
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.bitmapFrom
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.formatMoney
import java.util.Date
import kotlin.math.roundToInt

class PagamentoPresenter(
    private val apiService: ApiInterface,
    private val printer: Printer
) : PagamentoContract.Presenter {

    /**
     * - Buscar Bilhetes
     * 1 - Disparar verificarPremioBilhete com in_operacao = Consulta
     *
     * - Pagar Bilhete Prémio
     * 1 - Disparar verificarPremioBilhete com in_operacao = Pgto
     */

    private val idTerminalBaixa: String?
    lateinit var idTerminalOrigem: String
    lateinit var nrJogo: String
    lateinit var dtAposta: String

    /**
     * Last reply from either call, replaced on every success. It is null until then, or when a
     * reply carries no data.
     */
    private var infoPremioBilhete: VerificaPremioResponse? = null

    /**
     * Read once at construction. The !! throws NullPointerException if auth or its idRegiao is
     * null, so the presenter cannot be built without them.
     */
    private val idRegiao: String = apiService.auth?.idRegiao!!

    private var view: PagamentoContract.View? = null
    /**
     * Once set, printBilhete refuses to print again. Nothing in this class resets it, so each
     * presenter instance prints at most once.
     */
    private var isBoletoPrinted = false

    init {
        // May be null. Kotlin string templates then send the text "null" as id_terminal_baixa.
        this.idTerminalBaixa = apiService.auth?.id
    }

    /* Data da aposta no formato dd/MM/yyyy HH:mm */
    var dtApostaFormatada: String = ""
        get() = dtAposta.run {
            "${substring(0, 2)}/${substring(2, 4)}/${substring(4, 8)} ${
                substring(
                    8,
                    10
                )
            }:${substring(10, 12)}"
        }

    override fun attachView(view: PagamentoContract.View) {
        this.view = view
    }

    override fun buscar(dados: String) {
        view?.showLoader(true, message = "Validando bilhete...")

        try {
            /* Extrai terminal de origem, número do jogo e data da aposta do código lido. */
            this.idTerminalOrigem = dados.substring(0, 6)
            // The code must hold at least 23 characters. The first 6 are the origin terminal, the next
            // 5 the game number and the next 12 the bet date. A shorter code ends in the catch below.
            this.nrJogo = dados.substring(6, 11)
            // A 12-character DDMMYYYYhhmm value gains "00" and becomes 14 characters.
            // dtApostaFormatada reads only the first 12, turning DDMMYYYYhhmm into DD/MM/YYYY
            // hh:mm.
            this.dtAposta = "${dados.substring(11, 23)}00"

            // Shadows the parameter. The six values are joined with & and split again, so indexes
            // 0 to 5 line up with the map keys in the same order.
            val dados = "${idTerminalBaixa}&${idTerminalOrigem}&${nrJogo}&${
                dtAposta
            }&${idRegiao}&Consulta"
            val infoBilhete = dados.split("&")
            val submitData = mapOf(
                "id_terminal_baixa" to infoBilhete[0],
                "id_terminal" to infoBilhete[1],
                "nr_jogo" to infoBilhete[2],
                "dt_aposta" to infoBilhete[3],
                "id_regiao" to infoBilhete[4],
                "in_operacao" to infoBilhete[5]
            )
            // The reply arrives in this callback. The loader is hidden first so it closes on both
            // error and success.
            apiService.sendEvent(
                RevendaAPIEvent.verificarPremioBilhete,
                submitData,
                VerificaPremioResponse::class.java
            ) { res: ApiResult<VerificaPremioResponse> ->
                view?.showLoader(false)
                if (res.error != null) {
                    view?.let {
                        it.showToast(res.error?.message!!)
                    }
                } else {
                    /* Armazena informaões relativas ao premio */
                    setInfoPremioBilhete(res.data)
                    // The info screen opens only when the reply carried data. A success with no
                    // data leaves the view silent.
                    if(infoPremioBilhete != null) {
                        infoPremioBilhete?.let {
                            view?.showInfoBilhete(it)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Catches only errors thrown while this method runs, such as substring going out of
            // range on a short code. Failures inside the callback are not caught here.
            view?.showLoader(false)
            view?.showToast("Erro de leitura...")
        }
    }

    override fun detachView() {
        view = null
    }

    override fun efetuarPagamento(idJogo: String, nrTransacao: String, pixTipo: String, pixChave: String) {
        view?.showLoader(true, message = "Registrando pagamento...")
        // Built outside the try block, so reading idTerminalOrigem, nrJogo or dtAposta before
        // buscar has set them throws here.
        val dados = "${idTerminalBaixa}&${idTerminalOrigem}&${nrJogo}&${
            dtAposta
        }&${idRegiao}&Pgto"
        try {
            val infoBilhete = dados.split("&")
            val submitData = mapOf(
                "id_terminal_baixa" to infoBilhete[0],
                "id_terminal" to infoBilhete[1],
                "nr_jogo" to infoBilhete[2],
                "dt_aposta" to infoBilhete[3],
                "id_regiao" to infoBilhete[4],
                "in_operacao" to infoBilhete[5],
                "pix_tipo" to pixTipo,
                "pix_chave" to pixChave
            )
            apiService.sendEvent(
                RevendaAPIEvent.verificarPremioBilhete,
                submitData,
                VerificaPremioResponse::class.java
            ) { res: ApiResult<VerificaPremioResponse> ->
                view?.showLoader(false)
                if (res.error != null) {
                    view?.let {
                        it.showToast(res.error?.message!!)
                    }
                } else {
                    /* Pode ter registrado o PIX */
                    setInfoPremioBilhete(res.data)
                    // The stored reply is overwritten with the PIX type and key entered here only
                    // when a type was given, so showBilhete displays what the user typed.
                    if(pixTipo.isNotEmpty()) {
                        infoPremioBilhete?.apply {
                            this.pixChave = pixChave
                        }
                        infoPremioBilhete?.apply {
                            this.pixTipo = pixTipo
                        }
                    }

                    if(infoPremioBilhete != null) {
                        infoPremioBilhete?.let {
                            view?.showBilhete(it)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Parse or map failures leave the loader showing, now with this message.
            view?.showLoader(true, message = "Erro de leitura...")
        }
    }

    override fun start() {

    }

    override fun printBilhete(
        context: Context,
        terminalId: String,
        idTerminal: String
    ) {
        if (isBoletoPrinted) {
            view?.showToast("Bilhete já foi impresso!")
            return
        }

        // Set before the image is built, so a second tap during printing is already refused.
        isBoletoPrinted = true

        val customImageHelper = CustomImageHelper(context)
        val customImage = customImageHelper.getBitmap("ic_impressao.png")

        // A custom image from CustomImageHelper takes precedence, and the bundled logo is the
        // fallback.
        val logo = customImage ?: bitmapFrom(context, R.drawable.logo)
        // With scale 1.0, roundToInt returns the original width and height, so the bitmap keeps
        // its size. Changing this value resizes the logo proportionally.
        val scale = 1.0
        val logoScaled = Bitmap.createScaledBitmap(
            logo,
            ((logo.width * scale).roundToInt()),
            ((logo.height * scale).roundToInt()), false
        )

        // Each bold label uses dropLine = false, so the next text call prints its value on the
        // same line. With no stored reply, IDENTIFICAÇÃO shows "null" and TOTAL is empty.
        val ticket = TicketBuilder().image(logoScaled).line()
            .text(str = "RECEBIMENTO DE PRÊMIO", align = TicketItemAlign.Center).line()
            .text(str = "TERMINAL: ", typeface = Typeface.DEFAULT_BOLD, dropLine = false)
            .text(str = terminalId)
            .text(str = "EMISSÃO: ", typeface = Typeface.DEFAULT_BOLD, dropLine = false)
            .text(
                str = Date().asString(format = "dd/MM/yyyy - HH:mm")
            ).line()
            .text(str = "Revendedor Nº ${terminalId}, realizou um pagamento de prêmio ao Terminal:${idTerminal}", dropLine = false)
            .line()
            .text(str = "IDENTIFICAÇÃO: ", typeface = Typeface.DEFAULT_BOLD, dropLine = false)
            .text(str = "${infoPremioBilhete?.idMovimento}")
            .text(str = "TERMINAL: ", typeface = Typeface.DEFAULT_BOLD, dropLine = false)
            .text(str = "${idTerminalOrigem}")
            .text(str = "NR JOGO: ", typeface = Typeface.DEFAULT_BOLD, dropLine = false)
            .text(str = "${nrJogo}")
            .text(str = "DT APOSTA: ", typeface = Typeface.DEFAULT_BOLD, dropLine = false)
            .text(str = dtApostaFormatada)
            .text(str = "TOTAL: ", typeface = Typeface.DEFAULT_BOLD, dropLine = false)
            .text(
                str = infoPremioBilhete?.valorPremio?.formatMoney() ?: "",
                typeface = Typeface.DEFAULT_BOLD,
                fontSize = 28.0f
            )

            .text(str = "\n___________________", align = TicketItemAlign.Center)
            .text(str = "Responsavel/${terminalId}", align = TicketItemAlign.Center)
            .text(str = "Verifique seu extrato e suas apostas", align = TicketItemAlign.Center)
            .build()

        // The whole receipt goes to the printer as one built ticket image.
        printer.printImage(ticket)
    }

    fun getApiService(): ApiInterface {
        return apiService
    }

    fun getPrinter(): Printer {
        return printer
    }

    fun getInfoPremioBilhete(): VerificaPremioResponse? {
        return infoPremioBilhete
    }

    /**
     * Both server callbacks call this, and passing null clears the stored reply.
     */
    fun setInfoPremioBilhete(infoPremiacao: VerificaPremioResponse?) {
        this.infoPremioBilhete = infoPremiacao
    }

}
