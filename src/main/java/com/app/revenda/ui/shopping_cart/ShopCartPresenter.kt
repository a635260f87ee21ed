/*
 * Places lottery bets through the API and turns the server's reply into ticket images for a
 * printer, a saved JPEG or a PDF shared through a messaging app. apostar stores the reply and the
 * submitted bet in resposta and apostaPresenter, and every later rendering step reads those two
 * fields, so a ticket can only be rendered after a successful bet. printBilheteHeader and
 * printPalpites append one ticket's sections to a TicketBuilder. buildBilhete uses them to make
 * one combined bitmap, while printBilhete renders and prints ticket by ticket on a background
 * thread. sendWhatsapp saves that bitmap as bilhete.jpg before the sharing helpers read it back.
 */
package com.app.revenda.ui.shopping_cart

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.v4.content.FileProvider

import com.app.revenda.R
import com.app.revenda.TicketBuilder
import com.app.revenda.TicketItemAlign
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.AppConfig
import com.app.revenda.data.models.RespostaBilheteUnico
import com.app.revenda.data.models.RespostaUnico
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.LocationHelper
import com.app.revenda.utils.PDFUtils
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.VersionInfoHelper
import com.app.revenda.utils.bitmapFrom
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateNow
import com.app.revenda.utils.extensions.formatDecimal
import com.app.revenda.utils.extensions.formatMoney
import com.app.revenda.utils.extensions.parseArmyLongDate

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder

import kotlin.math.roundToInt

class ShopCartPresenter(
    val apiInterface: ApiInterface,
    val printer: Printer
) : ShopCartContract.Presenter {

    /**
     * Built from the submitted bet when the server accepts it and null until then; the rendering
     * methods use it with !! and positional lookups, so they need apostar to have succeeded first.
     */
    private var apostaPresenter: ApostaUnico? = null

    /**
     * Set by attachView and cleared by detachView; every call goes through ?., so results that
     * arrive after detach are dropped.
     */
    private var view: ShopCartContract.View? = null

    /**
     * Taken from the view's parentActivity on start and attach, and overwritten by sendWhatsapp;
     * apostar and envieBilheteWhatsapp dereference it with !!.
     */
    var context: Context? = null
    /**
     * Server reply for the last accepted bet; when rendering, its bilhetes are matched by position
     * with apostaPresenter's bilhetes.
     */
    var resposta: RespostaUnico? = null
    /**
     * Cleared when the printer reports the final print, or a failed one.
     */
    private var flagImprimindo = false
    /**
     * Set when printing starts and cleared when the printer reports a failure, so each presenter
     * prints its ticket once, unless a print fails and is tried again.
     */
    private var isBoletoPrinted = false
    /**
     * Read once at construction; when no config is loaded the safe call yields null, and toString
     * turns that into the string "null", which matches none of the program ids compared below.
     */
    val idPrograma = StartupDataHelper.loadConfig()?.idPrograma.toString()
    /**
     * Also read once; the footer messages fall back to empty text when it is null.
     */
    val appConfig: AppConfig? = StartupDataHelper.loadAppConfig()
    var celular: String = ""

    override fun start() {
        context = view?.parentActivity
    }

    override fun attachView(view: ShopCartContract.View) {
        this.view = view
        this.context = view.parentActivity
    }

    override fun detachView() {
        view = null
    }

    /**
     * Only the view is cleared and closed; resposta and apostaPresenter keep the last bet.
     */
    override fun bilheteDidClose() {
        view?.clear()
        view?.close()
    }

    /**
     * The bet is stamped with the CPF, the current date and a ticket id built from region and
     * terminal before sendEvent, because the request sends this same object.
     */
    override fun apostar(cpf: String, aposta: ApostaUnico, idRegiao: String, idTerminal: String) {

        aposta.nrCpf = cpf
        aposta.dataAposta = dateNow()
        aposta.gerarIDBilheteUnico(idRegiao, idTerminal)

        view?.showLoader(true, "Apostando...", "Apostando...")

        // When no location is known, the template renders the null values and gives "null,null".
        aposta.latLong = "${LocationHelper.lastLocation?.latitude},${LocationHelper.lastLocation?.longitude}"
        aposta.version = VersionInfoHelper.getInfo(context!!)

        // The callback hides the loader first, so every outcome, error or success, ends the
        // spinner.
        apiInterface.sendEvent(RevendaAPIEvent.apostar, aposta, RespostaUnico::class.java) { res ->
            view?.showLoader(false)

            if (res.error != null) {
                // A message containing this phrase sends the user to the splash screen instead of
                // showing the alert; return@sendEvent skips the generic alert below.
                if ((res.error?.message?.contains("antiga favor atualizar!")) == true) {
                    view?.showToast(res.error?.message!!)
                    view?.chamarSplashParaAtualizar()
                    return@sendEvent
                }
                view?.showAlert("Atenção!!", res.error?.message)
            } else {
                // A reply with no error but also no idTransacao counts as a failure and leaves
                // resposta untouched, so an earlier ticket stays printable.
                if (res.data?.idTransacao == null) {
                    view?.showAlert("Erro!", "Houve algum problema ao processar a aposta.")
                } else {
                    // Both fields are set before the dialog opens because printing and sharing
                    // from the dialog read them.
                    resposta = res.data
                    apostaPresenter = ApostaUnico(aposta)
                    view?.showBilheteDialog(res.data!!)
                }
            }
        }
    }

    /**
     * Reads the JPEG that saveBitmap wrote to the public Downloads folder, so saveBitmap must run
     * first; otherwise the conversion fails and a toast shows the exception message.
     */
    fun envieBilheteWhatsapp() {
        try {
            val path =
                (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/bilhete.jpg")

            val pdfPath = PDFUtils.imageToPDF(path)

            val file = File(pdfPath)

            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws and the generic catch shows the error as a toast.
            val uri: Uri? = FileProvider.getUriForFile(
                context!!,
                "com.app.revenda.fileprovider",
                file
            )
            // The JPEG is deleted only after the URI for the PDF exists; the PDF itself stays on
            // disk.
            File(path).delete()

            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the content URI;
            // setPackage limits the share to that one package, and startActivity throws
            // ActivityNotFoundException when it is not installed.
            Intent(Intent.ACTION_SEND).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setPackage("com.whatsapp")
                type = "application/pdf"
                putExtra(
                    Intent.EXTRA_STREAM, uri
                )
            }.run {
                context?.startActivity(this)
            }

        } catch (e: ActivityNotFoundException) {
            view?.showToast("Whatsapp have not been installed.")
        } catch (e: Exception) {
            view?.showToast("Whatsapp: ${e.message}")
        }
    }

    /**
     * Opens a chat through a web link; the phone is stripped of parentheses, hyphens and
     * whitespace and prefixed with 55, so "(11) 98765-4321" becomes phone=5511987654321.
     */
    fun envieWhatsappSimples(context: Activity, celular: String) {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_VIEW)
        try {
            val url = "https://api.whatsapp.com/send?phone=" +
                    "55" + celular
                .replace("(", "")
                .replace(")", "")
                .replace("-", "")
                .replace("\\s".toRegex(), "") + "&text=" + URLEncoder.encode(
                "Olá .. seu bilhete será enviado em seguida...",
                "UTF-8"
            )
            intent.setPackage("com.whatsapp")
            intent.data = Uri.parse(url)
            // When no activity resolves the intent, nothing starts and no message is shown, so the
            // onWhatsappResponse callback set by sendWhatsapp is not reached from here.
            if (intent.resolveActivity(pm) != null) {
                // Uses the parent activity's request code, or 666 when the view or its activity is
                // gone.
                context.startActivityForResult(intent, view?.parentActivity?.CODE_CALLING_WHATSAPP ?: 666)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes the ticket to Downloads/bilhete.jpg as a JPEG at quality 70, replacing any earlier
     * file. Returns false if drawing, writing or closing the stream fails, and each failure also
     * shows a toast.
     */
    fun saveBitmap(image: Bitmap, context: Context): Boolean {
        var stream: FileOutputStream? = null
        var success = true
        try {
            // The image is drawn onto a white-filled bitmap because JPEG has no alpha channel, so
            // transparent areas end up white.
            val bmp = Bitmap.createBitmap(
                image.width,
                image.height, Bitmap.Config.ARGB_4444
            )
            bmp.eraseColor(Color.WHITE)
            val canvas = Canvas(bmp)
            canvas.drawBitmap(image, 0f, 0f, null)
            stream =
                FileOutputStream((Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/bilhete.jpg"))
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        } catch (e: Exception) {
            view?.showToast("Erro1: ${e.message}")
            e.printStackTrace()
            success = false
        } finally {
            try {
                // Closing in finally runs even after a failed write, and a close error also makes
                // the result false.
                stream?.close()
            } catch (e: IOException) {
                view?.showToast("Erro2: ${e.message}")
                e.printStackTrace()
                success = false
            }
        }

        return success
    }

    /**
     * Renders every ticket of resposta into one bitmap: the logo, then for each server ticket its
     * header and guesses, then a header and guesses for each teimosinha, and finally the grand
     * total.
     */
    fun buildBilhete(context: Context): Bitmap {
        // Uses the custom print image when CustomImageHelper returns one, otherwise the bundled
        // logo drawable.
        val originalBitmap =
            CustomImageHelper(context).getBitmap("ic_impressao.png") ?: bitmapFrom(
                context,
                R.drawable.logo
            )
        // Scaling by 1.0 keeps the original size, so a 384×120 logo stays 384×120.
        val logoBitmap = Bitmap.createScaledBitmap(
            originalBitmap,
            (originalBitmap.width * 1.0).roundToInt(),
            (originalBitmap.height * 1.0).roundToInt(),
            false
        )
        var nrJogo = 0

        val builder = TicketBuilder().text(" ").image(logoBitmap)
        resposta?.bilhetes?.let { bilhetes ->

            var pos = -1
            // pos starts at -1 and ++pos yields 0 for the first server ticket, so reply and sent
            // tickets are paired by index; apostaPresenter needs at least as many tickets or get
            // throws, and !! throws when its list is null.
            for (bilheteRes in bilhetes) {
                val bilheteEnviado = apostaPresenter?.bilhetes?.get(++pos)
                printBilheteHeader(builder, bilheteRes, bilheteEnviado!!)
                printPalpites(builder, bilheteEnviado, bilheteRes)
                // Only the last ticket's nrJogo survives the loop, and that is the value stored
                // below.
                nrJogo = bilheteRes.nrJogo

                //TEIMOSINHAS
                bilheteRes.teimosinhas?.let { teimosinhas ->
                    if (teimosinhas.isNotEmpty()) {
                        // Each teimosinha gets a header from its own reply entry, followed by the
                        // guesses of the parent ticket.
                        for (teimosinha in teimosinhas) {
                            printBilheteHeader(builder, teimosinha, bilheteEnviado)
                            printPalpites(builder, bilheteEnviado, bilheteRes)
                        }
                    }
                }
            }//PARA CADA BILHETE 1 VINDO NA RESPOSTA

        }

        //ARMAZENAR NUMERO DO ULTIMO JOGO
        val editor: SharedPreferences.Editor = context.getSharedPreferences("NR_JOGO", 0).edit()
        // Stored under NR_JOGO_KEY in the private NR_JOGO preferences; when the reply has no
        // tickets the stored value is 0, and apply writes asynchronously.
        editor.putInt("NR_JOGO_KEY", nrJogo)
        editor.apply()

        // TOTAL GERAL uses apostaPresenter's valorTotal rather than the per-ticket sums from
        // printPalpites.
        return builder
            .line()
            .text(
                "TOTAL GERAL: ${apostaPresenter?.valorTotal?.formatMoney()}",
                typeface = Typeface.DEFAULT_BOLD,
                fontSize = 30.0f
            )
            .build(verticalSpacing = 10)
    }

    /**
     * On an emulator or a developer device nothing is printed: the ticket is saved as a JPEG and
     * the method returns without calling callback.
     */
    override fun printBilhete(context: Context, callback: () -> Unit) {

        if (DeviceUtils.isEmulator() || DeviceUtils.checkIsDeveloperLocalDevice(context)) {
            val b = buildBilhete(context)
            if (!saveBitmap(b, context)) {
                view?.showAlert("Erro", "Problema para salvar o bilhete no dispositivo.")
            }
            view?.showToast("Emulador detectado! Bilhete salvo em jpg!")
            return
        }

        //DEVICE REAL, IMPRIMIR
        if ((context as MainActivity).jaEstaImprimindo) {
            view?.showToast("Bilhete já está sendo impresso!")
            callback()
            return
        }

        if (flagImprimindo) {
            view?.showToast("Bilhete está sendo impresso ... aguarde ... ")
            callback()
            return
        }

        if (isBoletoPrinted) {
            view?.showToast("Bilhete já foi impresso!");
            callback();
            return
        }

        // Both flags are set on the calling thread before the worker starts, so a second tap sees
        // them at once.
        flagImprimindo = true
        isBoletoPrinted = true

        var failed = false
        // Printing runs on a plain thread because it sleeps between tickets; all UI work inside is
        // posted to the main looper.
        Thread {
            // The activity-level flag blocks other presenters using this MainActivity until the
            // thread ends.
            context.jaEstaImprimindo = true
            val originalBitmap =
                context.let { CustomImageHelper(it).getBitmap("ic_impressao.png") } ?: bitmapFrom(
                    context,
                    R.drawable.logo
                )
            val logoBitmap =
                Bitmap.createScaledBitmap(
                    originalBitmap,
                    (originalBitmap.width * 1.0).roundToInt(),
                    (originalBitmap.height * 1.0).roundToInt(),
                    false
                )
            // Only this first builder carries the logo; the builders made after each printed
            // ticket start empty.
            var builder = TicketBuilder().text(" ").image(logoBitmap!!)

            var totalBilhetes = 0
            resposta?.bilhetes?.let { bilhetes ->
                var pos = -1
                for (bilheteRes in bilhetes) {
                    // Counted so the grand total is added only when more than one ticket was sent.
                    totalBilhetes++
                    val bilheteEnviado = apostaPresenter?.bilhetes?.get(++pos)
                    // Pairs tickets by index as in buildBilhete, with the same preconditions on
                    // apostaPresenter.
                    printBilheteHeader(builder, bilheteRes, bilheteEnviado!!)
                    printPalpites(builder, bilheteEnviado, bilheteRes)

                    bilheteRes.teimosinhas?.let { teimosinhas ->
                        if (teimosinhas.isNotEmpty()) {
                            for (teimosinha in teimosinhas) {
                                printBilheteHeader(builder, teimosinha, bilheteEnviado)
                                printPalpites(builder, bilheteEnviado, bilheteRes)
                            }

                        }
                    }

                    // Each ticket, with its teimosinhas, is sent as a separate image with no
                    // horizontal or footer spacing.
                    val imagePrinted = builder
                        .build(verticalSpacing = 10, horizontalSpacing = 0, footerSpacing = 0)
                    //ENVIAR EM THREAD PARA IMPRIMIR E ESPERAR 2000 MILI
                    printer.printImageWithThread(imagePrinted) { resultado ->
                        if (!resultado) {
                            // A failed print clears both flags so the user can try again, and the
                            // alert is posted to the main thread because this callback may run off
                            // it.
                            failed = true
                            flagImprimindo = false
                            isBoletoPrinted = false
                            Handler(Looper.getMainLooper()).post {
                                view?.showAlert(
                                    "Erro",
                                    "Foi identificado algum problema para impressão. Tente novamente!"
                                )
                            }
                        }
                    }
                    // The fixed 2000 ms pause gives the printer time before the next image; the
                    // failed check that follows sees only failures reported within this wait.
                    Thread.sleep(2000)
                    if (!failed) {
                        // After a failure the builder is kept, so later tickets are appended to
                        // the same content and the final image is skipped.
                        builder = TicketBuilder()
                    }
                }
            }

            if (!failed) {
                // With two tickets the printer gets the logo plus ticket 1, then ticket 2, then an
                // image holding only the line and TOTAL GERAL; with one ticket the final image is
                // built from an empty builder.
                val imageFinal =
                    if (totalBilhetes > 1) {
                        builder
                            .line()
                            .text(
                                "TOTAL GERAL: ${apostaPresenter?.valorTotal?.formatMoney()}",
                                typeface = Typeface.DEFAULT_BOLD,
                                fontSize = 30.0f
                            )
                            .text(" ")
                            .build(verticalSpacing = 10)
                    } else builder.build(verticalSpacing = 10)
                // flagImprimindo is cleared in this callback, after the last image is reported,
                // whether it succeeded or not.
                printer.printImageWithThread(imageFinal) { sucesso ->
                    if (!sucesso) {
                        // Only isBoletoPrinted is reset inside this branch, since flagImprimindo
                        // is cleared after it for both outcomes.
                        isBoletoPrinted = false
                        Handler(Looper.getMainLooper()).post {
                            view?.showAlert(
                                "Erro",
                                "Foi identificado algum problema para impressão. Tente novamente!"
                            )
                        }
                    }
                    flagImprimindo = false
                }
            }

            //NOTIFICAR USUARIO
            Handler(Looper.getMainLooper()).post {
                // The success toast depends only on the per-ticket failures, and callback runs on
                // the main thread in every case.
                if (!failed) view?.showToast("Bilhete foi impresso!")
                callback()
            }
            // Cleared right after the notice is posted to the main thread.
            context.jaEstaImprimindo = false
        }.start()
    }

    /**
     * Appends a ticket's header: the centered server message, the ticket number and emission time,
     * the ticket id segment beside the zero-padded game number, the contest date and the lottery
     * name. Labels are emitted with dropLine = false ahead of right-aligned values.
     */
    fun printBilheteHeader(
        ticketBuilder: TicketBuilder,
        bilheteResposta: RespostaBilheteUnico?,
        bilheteEnviado: ApostaUnico.BilheteUnico?
    ) {
        with(ticketBuilder) {
            // Missing reply fields print as empty text, except idBilheteUnico, which throws
            // through !! when apostaPresenter or its id is null; a game number of 42 pads to
            // "00042".
            text("${bilheteResposta?.msgCabecalho ?: ""}", typeface = Typeface.DEFAULT_BOLD, align = TicketItemAlign.Center)
                .text("Nº Bilhete:", typeface = Typeface.DEFAULT_BOLD, dropLine = false)
                .text(apostaPresenter?.idBilheteUnico!!, align = TicketItemAlign.Right)
                .text("Emissão:", typeface = Typeface.DEFAULT_BOLD, dropLine = false)
                .text(
                    "${resposta?.dtAposta?.parseArmyLongDate()?.asString("dd/MM/yyyy HH:mm:ss") ?: ""}",
                    align = TicketItemAlign.Right
                )
                .text(" ", dropLine = true) //espaço
                .text(
                    "${apostaPresenter?.idBilheteUnico!!.split(".")[1]}",
                    typeface = Typeface.DEFAULT_BOLD,
                    fontSize = 30f,
                    dropLine = false,
                )
                .text(
                    "NR JOGO: ${bilheteResposta?.nrJogo.toString().padStart(5, '0')}",
                    align = TicketItemAlign.Right,
                    fontSize = 30f
                )
                .text("Data Aposta: ", typeface = Typeface.DEFAULT_BOLD, fontSize = 30f, dropLine = false)
                .text(
                    "${bilheteResposta?.dtConcurso?.parseArmyLongDate()?.asString("dd/MM/yyyy") ?: ""}",
                    align = TicketItemAlign.Right,
                    fontSize = 30f
                )
                .text(
                    "${bilheteEnviado?.dsLoteria ?: ""}",
                    typeface = Typeface.DEFAULT_BOLD,
                    fontSize = 32f
                )
        }
    }

    /**
     * Appends each guess with its modality, contest, numbers and value, then the ticket's brinde,
     * total, special result, security code, QR code, footer messages and the id with the game
     * number. total sums only this ticket's guesses.
     */
    fun printPalpites(
        ticketBuilder: TicketBuilder,
        bilhete: ApostaUnico.BilheteUnico?,
        bilheteResposta: RespostaBilheteUnico?
    ) {
        var total = 0.0
        bilhete?.palpites?.let { palpites ->

            palpites.forEach { palpite ->

                ticketBuilder
                    .text(
                        "${if (idPrograma == "RP15") palpite.modalidade
                        else "${palpite.modalidade} ${palpite.premioLabel}"}",
                        typeface = Typeface.DEFAULT_BOLD,
                        fontSize = 30f,
                        dropLine = true,
                        breakLineCharacter = "-"
                    )
                // A null reply also passes this check, since null differs from 0, and then prints
                // "CONCURSO: null".
                if ((bilheteResposta?.idConcurso != 0)) {
                    ticketBuilder.text(
                        "CONCURSO: ${bilheteResposta?.idConcurso}",
                        typeface = Typeface.DEFAULT_BOLD,
                        fontSize = 30f,
                        dropLine = true,
                        breakLineCharacter = "-"
                    )
                }

                // Number layout depends on modality and program. With idModalidade P,
                // "1.2.3.4.5.6.7" becomes the rows "1.2.3", "4.5.6" and "7", and separate numbers
                // are divided by a blank line.
                val numerosTexto = when {
                    ((palpite.idModalidade == "E") && (idPrograma != "RP15")) ||
                            palpite.idModalidade == "P" -> {
                        palpite.numeros
                            .map { it.split(".").chunked(3).map { cols -> cols.joinToString(".") } }
                            .map { it.joinToString("\n") }.joinToString("\n" + "\n")
                    }
                    (idPrograma == "RP15") && listOf("N", "F", "H", "L").indexOf(
                        palpite.idModalidade
                    ) != -1 -> {
                        palpite.numeros
                            .map { it.chunked(1) }
                            .map { it.joinToString(".") }
                            .joinToString(" - ")
                    }
                    else -> palpite.numeros.joinToString(" - ")
                }
                ticketBuilder.text(
                    numerosTexto,
                    typeface = Typeface.DEFAULT_BOLD,
                    fontSize = 30f,
                    dropLine = true,
                    breakLineCharacter = " " //space of line
                )

                total += palpite.valorTotal
                // RP15 tickets list each prize with its unit and total value and end with a line
                // repeating the game number and bet time; other programs print the quantity and
                // the value.
                if (idPrograma == "RP15") {
                    for (premio in palpite.premiosEnvio) {
                        // casas decimais do valor: no mínimo 2, no máximo 8
                        val decimalPlaces = premio.valor.toString().run {
                            // A value that prints as "2.5" has one decimal and is shown with 2
                            // places, "0.125" with 3, and more than 8 decimals is capped at 8.
                            // With no "." indexOf gives -1, and substring(0) counts the whole
                            // string.
                            val decimalIndex = indexOf(".")
                            val allDecimals = substring(decimalIndex + 1)
                            val dec: Int = allDecimals.length
                            when {
                                (dec in 0..2) -> 2
                                (dec in 3..8) -> dec
                                else -> 8
                            }
                        }

                        // The unit value is padded to 6 characters and the total to 8, so the
                        // right-hand columns line up.
                        ticketBuilder.text(
                            premio.getPremioLabel(palpite.idModalidade),
                            typeface = Typeface.DEFAULT_BOLD,
                            dropLine = false
                        )
                            .text(
                                "R$ ${premio.valor.formatDecimal(decimalPlaces).padStart(6, ' ')} R$ ${premio.valorTotal.formatDecimal().padStart(8, ' ')}",
                                typeface = Typeface.DEFAULT_BOLD,
                                align = TicketItemAlign.Right
                            )
                    }
                    ticketBuilder.text(
                        "x-x ${bilheteResposta?.nrJogo.toString().padStart(5, '0')} ${
                            resposta?.dtAposta?.parseArmyLongDate()
                                ?.asString("dd/MM/yyyy HH:mm:ss") ?: ""
                        } x-x\n",
                        align = TicketItemAlign.Center,
                        fontSize = 20f,
                        dropLine = true
                    )
                } else {
                    ticketBuilder.text(
                        "    Qtd: ${palpite.qtdPalpites()}", typeface = Typeface.DEFAULT_BOLD,
                        fontSize = 30f, dropLine = false
                    )
                    ticketBuilder.text(
                        "${palpite.valorTotal.formatMoney()}",
                        typeface = Typeface.DEFAULT_BOLD,
                        align = TicketItemAlign.Right,
                        fontSize = 30f
                    )
                }
            }
        }

        // isNullOrEmpty covers a null reply as well as a null or empty milharBrinde.
        if (!bilheteResposta?.milharBrinde.isNullOrEmpty()) {
            ticketBuilder.text(
                "Milhar Brinde: ${bilheteResposta?.milharBrinde}",
                typeface = Typeface.DEFAULT_BOLD,
                align = TicketItemAlign.Center,
                dropLine = false
            )
        }

        ticketBuilder.text(" ", dropLine = true)
            .text(
                "TOTAL: ${total.formatMoney()}", typeface = Typeface.DEFAULT_BOLD,
                fontSize = 32f
            )
        // Only idLoteria 29 prints the reply's resultado, with # turned into line breaks.
        if (bilhete?.idLoteria == 29) {
            ticketBuilder
                .text(
                    bilheteResposta?.resultado?.replace("#", "\n").toString(),
                    align = TicketItemAlign.Center,
                    typeface = Typeface.DEFAULT_BOLD, fontSize = 32f
                )
        }

        // The id must contain a dot, because the second dot-separated segment is used and split
        // throws IndexOutOfBounds without one; "R1.000045.T2" gives "000045".
        val idBilhete = apostaPresenter?.idBilheteUnico!!.split(".")[1]
        val nrJogo = bilheteResposta?.nrJogo.toString().padStart(5, '0')
        // The QR content joins the id segment, the padded game number, the contest date as
        // ddMMyyyyHHmm and the fixed suffix 001; with no contest date the template inserts "null".
        val data = bilheteResposta?.dtConcurso?.parseArmyLongDate()?.asString("ddMMyyyyHHmm")
        // The text printed below the QR uses a slash: segment 000045 with game 42 gives
        // "000045/00042".
        val qrValue = "$idBilhete/$nrJogo"
        ticketBuilder
            .text(
                "${resposta?.cdSegurancaUnico}-${bilheteResposta?.nrJogo}",
                align = TicketItemAlign.Center,
                fontSize = 20f
            )
            .qrCode("$idBilhete$nrJogo${data}001", 250, 250)
            .text(
                appConfig?.msgValidadePremio ?: "",
                align = TicketItemAlign.Center,
                fontSize = 22f
            )
            .text(
                appConfig?.msgRodape?.replace("#", "\n") ?: "",
                align = TicketItemAlign.Center,
                fontSize = 22f
            )
            .text("\n", dropLine = true)
            .text("____________________", align = TicketItemAlign.Center, typeface = Typeface.MONOSPACE)
            .text(qrValue, align = TicketItemAlign.Center, typeface = Typeface.DEFAULT_BOLD, fontSize = 22f)
            .text("\n", dropLine = true)
    }

    /**
     * Renders and saves the ticket first; if saving fails an alert shows and nothing is sent. For
     * tipo Contato the PDF is shared at once; otherwise a chat is opened and the PDF share waits
     * for onWhatsappResponse.
     */
    override fun sendWhatsapp(context: Context, celular: String, tipo: String) {
        this.celular = celular
        this.context = context

        val b = buildBilhete(context)

        if (!saveBitmap(b, context)) {
            view?.showAlert("Erro", "Problema para salvar o bilhete no dispositivo.")
            return
        } else {
            if (tipo == "Contato") {
                envieBilheteWhatsapp()
            } else {
                // The callback is set before the chat opens, so the parent activity already holds
                // it when the chat returns.
                view?.parentActivity?.onWhatsappResponse = {
                    envieBilheteWhatsapp()

                }
                // The cast requires the context to be an Activity.
                envieWhatsappSimples(context as Activity, celular)
            }

        }
    }
}
