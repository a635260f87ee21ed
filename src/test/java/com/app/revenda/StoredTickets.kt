package com.app.revenda

import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.models.PremioNovo
import com.app.revenda.data.models.RespostaBilheteUnico
import com.app.revenda.data.models.RespostaUnico
import com.app.revenda.printer.SunmiPrinter
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.shopping_cart.ShopCartContract
import com.app.revenda.ui.shopping_cart.ShopCartPresenter
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.parseArmyLongDate
import org.robolectric.Robolectric
import stubs.printer.SunmiDevice
import stubs.server.StandInServer
import stubs.start.AppHost
import java.util.Date

/** What the tests share: the startup against the stand-in, the main screen, sold tickets, a printer. */
object StoredTickets {

    /** The app pointed at the stand-in, after its startup request (the terminal it authorizes, the region's logo). */
    fun startupLoaded(server: StandInServer): RevendaApplication {
        val app = AppHost.pointAt(server)
        var loaded: Boolean? = null
        StartupDataHelper.requestStartupInfo(app.defaultApi) { loaded = it }
        check(AppHost.await { loaded })
        return app
    }

    /** The main screen of the terminal the stand-in authorizes, after the app's startup request. */
    fun mainScreen(server: StandInServer): MainActivity {
        startupLoaded(server)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Sells [guesses] on lottery [lot] for today through the cart's presenter; the stand-in's reply. */
    fun sell(main: MainActivity, lot: Int, modal: String, guesses: List<String>, value: Double = 1.0): RespostaBilheteUnico {
        val produto = StartupDataHelper.loadProdutos().first { p -> p.loterias!!.any { it.idLoteria == lot } }
        val aposta = ApostaUnico()
        aposta.addPalpite(produto, modal, Date().asString("dd/MM/yyyy"), produto.loterias!!.filter { it.idLoteria == lot },
            ApostaUnico.PalpiteUnico(value, listOf(PremioNovo(1)), produto, produto.getModalidade(modal)!!, 1, guesses, CreditoOperacao.Multiplicar))
        var reply: RespostaUnico? = null
        val cart = object : ShopCartContract.View {
            override var parentActivity = main
            override val apostaUnico = aposta
            override fun showBilheteDialog(resposta: RespostaUnico) { reply = resposta }
            override fun showAlert(title: String, message: String?, callback: (() -> Unit)?) = error("$title $message")
            override fun connectBluetoothPrinter() {}
            override fun clear() {}
            override fun close() {}
            override fun chamarSplashParaAtualizar() {}
            override fun showToast(message: String) {}
            override fun showLoader(showLoader: Boolean, title: String?, message: String?) {}
        }
        val app = main.application as RevendaApplication
        ShopCartPresenter(app.defaultApi, app.defaultPrinter).apply { attachView(cart) }
            .apostar("", aposta, main.idRegiao, main.idTerminal)
        return AppHost.await { reply }.bilhetes!!.single()
    }

    /** The text of the ticket's QR code, as the cart's ticket prints it. */
    fun qrText(ticket: RespostaBilheteUnico) =
        AppHost.app.defaultApi.auth!!.id.padStart(6, '0') + ticket.nrJogo.toString().padStart(5, '0') + ticket.dtConcurso.parseArmyLongDate().asString("ddMMyyyyHHmm") + "001"

    /** Installs the Sunmi printer service on the device and runs the app's start again, which binds it; before [mainScreen]. */
    fun sunmi(): SunmiDevice {
        val device = SunmiDevice().install()
        AppHost.app.onCreate()
        AppHost.await { AppHost.app.defaultPrinter.takeIf { it is SunmiPrinter && it.isConnected() } }
        return device
    }
}
