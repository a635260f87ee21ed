package com.app.revenda

import android.content.Context
import android.os.Looper
import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.data.models.NavigationItem
import com.app.revenda.data.remote.ApiResult
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.ui.busca_bilhete.BuscaBilheteFragment
import com.app.revenda.ui.busca_pre_bilhete.BuscaPreBilheteFragment
import com.app.revenda.ui.extrato.ExtratoFragment
import com.app.revenda.ui.jogos.JogosFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.pagamento_premios.PagamentoFragment
import com.app.revenda.ui.pre_acerto.PreAcertoFragment
import com.app.revenda.ui.resultados.ResultadosFragment
import com.app.revenda.ui.resumo_dia.ResumoFragment
import com.app.revenda.ui.shopping_cart.ShopCartFragment
import com.app.revenda.ui.venda_credito.VendaCreditoFragment
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.StartupDataHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer
import stubs.start.AppHost
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter, so each use reads AppHost.app again rather than keeping one instance.
     */
    private val app get() = AppHost.app

    /** Logged in as the terminal (startup info loaded, password checked), on the main screen. */
    private fun mainScreen(server: StandInServer): MainActivity {
        StoredTickets.startupLoaded(server)
        AuthHelper.authenticate(app, "1234")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Idles first, so a fragment transaction started by the last click has run before the
     * container is read.
     */
    private fun MainActivity.shown(): Fragment? {
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentById(R.id.content)
    }

    private fun assertLoggedOut(main: MainActivity) {
        // The !! fails the test if the next started intent names no component.
        assertEquals(LoginActivity::class.java.name, AppHost.nextStarted().component!!.className)
        assertTrue(main.isFinishing)
        assertFalse(AuthHelper.validateAuth(app))
    }

    @Test
    fun everyFunctionIdOpensItsScreen() {
        StandInServer().start().use { server ->
            val main = mainScreen(server)
            // Several extract ids share ExtratoFragment, so only the fragment class is checked,
            // not which statement it shows.
            val screens = mapOf(
                NavigationItem.JOGAR to JogoListagensFragment::class.java,
                NavigationItem.PAGAMENTO_PREMIOS to PagamentoFragment::class.java,
                NavigationItem.RESUMO_DIA to ResumoFragment::class.java,
                NavigationItem.EXTRATO to ExtratoFragment::class.java,
                NavigationItem.EXTRATO_POR_PERIODO to ExtratoFragment::class.java,
                NavigationItem.EXTRATO_FITA_PRECAIXA to ExtratoFragment::class.java,
                NavigationItem.LISTAGEM_COTACAO to ExtratoFragment::class.java,
                NavigationItem.EXTRATO_BONUS to ExtratoFragment::class.java,
                NavigationItem.RESULTADOS to ResultadosFragment::class.java,
                NavigationItem.PRE_ACERTO to PreAcertoFragment::class.java,
                NavigationItem.BUSCA_BILHETE to BuscaBilheteFragment::class.java,
                NavigationItem.BUSCA_PRE_BILHETE to BuscaPreBilheteFragment::class.java,
                NavigationItem.VENDER_CREDITO to VendaCreditoFragment::class.java,
                NavigationItem.INICIO to JogosFragment::class.java
            )
            // the drawer: INICIO, JOGAR, every function of the startup info, SAIR
            val drawer = main.findViewById<ListView>(R.id.left_drawer)
            // Position 0 of the drawer adapter is a header, so the ItemMenu list starts at 1.
            val items = (1 until drawer.adapter.count).map { drawer.adapter.getItem(it) as ItemMenu }
            val functions = StartupDataHelper.loadAppConfig()!!.funcoes!!.map { it.id }
            assertEquals(listOf(NavigationItem.INICIO, NavigationItem.JOGAR) + functions + NavigationItem.SAIR, items.map { it.id })
            // Clicking the header must leave JogosFragment in place.
            drawer.performItemClick(null, 0, 0) // the header opens nothing
            assertEquals(JogosFragment::class.java, main.shown()!!.javaClass)
            for ((id, screen) in screens) {
                // The +1 adds back the header; for example, JOGAR at index 1 of items is drawer
                // position 2.
                drawer.performItemClick(null, items.indexOfFirst { it.id == id } + 1, 0)
                assertEquals("function $id", screen, main.shown()!!.javaClass)
            }

            // the logo pops the back stack down to the main grid
            main.findViewById<android.view.View>(R.id.imageViewLogo).performClick()
            // After the logo click, the fragment shown must be JogosFragment, and its grid is read
            // for the steps below.
            val grid = (main.shown() as JogosFragment).view!!.findViewById<GridView>(R.id.grid_jogos)
            // The back stack must be empty after the logo click, not just showing the main grid.
            assertEquals(0, main.supportFragmentManager.backStackEntryCount)

            // the main grid routes the same ids; the cart button opens the cart
            val credit = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as ItemMenu).id == NavigationItem.VENDER_CREDITO }
            // The cell is built through the adapter, and the click goes to the button inside it.
            grid.adapter.getView(credit, null, grid).findViewById<Button>(R.id.btn_item).performClick()
            assertEquals(VendaCreditoFragment::class.java, main.shown()!!.javaClass)
            main.findViewById<Button>(R.id.bt_shop_cart).performClick()
            assertEquals(ShopCartFragment::class.java, main.shown()!!.javaClass)
        }
    }

    @Test
    fun logoutFromTheMenuAndAfterFiveMinutesAway() {
        StandInServer().start().use { server ->
            val main = mainScreen(server)
            // The menu's exit item must log out at once.
            shadowOf(main).clickMenuItem(R.id.action_sair)
            assertLoggedOut(main)

            AuthHelper.authenticate(app, "1234")
            // A fresh login is needed because the logout above cleared it.
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            controller.pause()
            // Moving timerPause back by 5 × 60,000 ms, that is 300,000 ms, makes the resume count
            // as five minutes away.
            controller.get().timerPause -= 5 * 60_000
            controller.resume()
            assertLoggedOut(controller.get())
        }
    }

    @Test
    fun aConnectionRenewsTheTokenOrLogsOutWhenAnotherDeviceHoldsIt() {
        StandInServer().start().use { server ->
            val main = mainScreen(server)
            // The token is read before the reconnect, so the wait ends only when it has changed.
            val token = AuthHelper.getAuth(app)!!.token
            app.reconnectApiService()
            AppHost.await { AuthHelper.getAuth(app)!!.token.takeIf { it != token } }
            // The toast text is the success string followed by " #0".
            assertTrue(ShadowToast.showedToast(app.getString(R.string.conectado_com_sucesso) + " #0"))

            // Once the server hands the terminal to another device id, the next reconnect logs
            // this one out instead of renewing the token.
            server.takeTerminal("ANOTHER-DEVICE")
            app.reconnectApiService()
            assertLoggedOut(main)
            assertTrue(ShadowToast.showedToast(app.getString(R.string.logging_from_another_device)))
        }
    }

    @Test
    fun afterTheServerDropsTheSocketTheNextRequestIsAnsweredAndTheTerminalStays() {
        StandInServer().start().use { server ->
            val main = mainScreen(server)
            // Six rounds, each starting with the server dropping every connection.
            repeat(6) {
                server.dropConnections()
                val token = AuthHelper.getAuth(app)!!.token
                var result: ApiResult<Any>? = null
                app.defaultApi.sendEvent(RevendaAPIEvent.resumoDia, null) { result = it }
                // The request sent after the drop triggers a reconnect, and that reconnect must
                // renew the token.
                AppHost.await { AuthHelper.getAuth(app)!!.token.takeIf { it != token } }   // the reconnect renewed the token
                // The request itself must still be answered, with no error.
                assertEquals(null, AppHost.await { result }.error)
            }
            assertFalse(main.isFinishing)
            // The terminal must stay logged in after all six rounds.
            assertTrue(AuthHelper.validateAuth(app))
        }
    }

    @Test
    fun failsOverToTheNextUrlWhenTheFirstRefuses() {
        StandInServer().start().use { server ->
            mainScreen(server)
            // Port 0 picks a free port; use closes the socket at once, so the URL points at a port
            // that refuses connections.
            val refused = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }
            // The refused URL is placed first and the working one second; loadConfigData then
            // reloads the configuration.
            StartupDataHelper.getStartupData()!!.appConfigs!!.listUrl = listOf(refused, server.tcpUrl)
            app.loadConfigData()
            val error = app.getString(R.string.erro_conexao)
            // Attempts run 0 to 4, and each one must end in the connection error toast.
            repeat(5) { attempt ->
                ShadowToast.reset()
                app.reconnectApiService()
                AppHost.await { ShadowToast.showedToast(error).takeIf { it } }
                // Only the first four attempts are checked to stay on the refused URL.
                if (attempt < 4) assertEquals(refused, app.defaultApi.apiAddress)
            }
            // the fifth refusal moves the app on to the second URL, which renews the token
            AppHost.await { "token".takeIf { it in server.events } }
            assertEquals(server.tcpUrl, app.defaultApi.apiAddress)
        }
    }

    @Test
    fun aRequestTheServerLeavesUnansweredEndsInAnError() {
        // The socket is bound and listening, but nothing accepts or answers, so the request gets
        // no reply.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            app.defaultApi.timeOut = 1000
            // timeOut is set to 1000 before connecting.
            app.defaultApi.connect("http://127.0.0.1:${silent.localPort}")
            var result: ApiResult<Any>? = null
            app.defaultApi.sendEvent(RevendaAPIEvent.resumoDia, null) { result = it }
            // The error message must be the app's "no answer from the server" text.
            assertEquals("Erro ao obter resposta do servidor!", AppHost.await { result }.error!!.message)
        }
    }

    @Test
    fun terminalInvalidoClearsTheDataAndLogsOut() {
        StandInServer().start().use { server ->
            val main = mainScreen(server)
            // After this, the server treats the terminal as invalid, and any request shows it.
            server.invalidateTerminal()
            // The callback is empty because only the side effects are checked.
            app.defaultApi.sendEvent(RevendaAPIEvent.resumoDia, null) {}
            assertLoggedOut(main)
            // The logout clears the stored data as well: the auth id is empty, the startup DATA
            // string is empty, and getData returns null.
            assertEquals("", AuthHelper.getAuth(app)!!.id)
            assertEquals("", app.getSharedPreferences(StartupDataHelper.STARTUP_DATA_KEY, Context.MODE_PRIVATE).getString("DATA", ""))
            assertNull(StartupDataHelper.getData(app))
        }
    }
}
