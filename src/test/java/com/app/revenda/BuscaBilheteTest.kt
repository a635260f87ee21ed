/*
 * Checks that tickets and pre-tickets held by a StandInServer are found through the search screens
 * and replayed on the game screen. A ticket sold through StoredTickets is searched for in three
 * ways: by its terminal, date and game number, by a QR text returned by the scanner activity, and
 * by a game number that has no ticket. A pre-ticket is searched for by its code. Between searches
 * the game screen is popped so that the next search starts on a fresh search screen.
 */
package com.app.revenda

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.app.revenda.StoredTickets.mainScreen
import com.app.revenda.StoredTickets.qrText
import com.app.revenda.StoredTickets.sell
import com.app.revenda.ui.busca_bilhete.BuscaBilheteFragment
import com.app.revenda.ui.busca_pre_bilhete.BuscaPreBilheteFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.pagamento_premios.CustomScannerActivity
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.parseArmyLongDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer
import stubs.start.AppHost

@RunWith(RobolectricTestRunner::class)
class BuscaBilheteTest {

    /**
     * Pushes the search screen and waits until it has a view to type into.
     */
    private fun MainActivity.open(fragment: android.support.v4.app.Fragment): View {
        pushFragment(fragment)
        return AppHost.await { fragment.view }
    }

    // The game screen that the found ticket opened, with the ticket's bets as (modality, guesses).
    private fun MainActivity.replayed(): List<Pair<String, List<String>>> = AppHost.await {
        (supportFragmentManager.findFragmentById(R.id.content) as? JogoListagensFragment)?.buscaBilhete
    }.bilhetes.map { it.idModalidade to it.palpites }

    @Test
    fun findsAStoredTicketByItsFieldsAndByItsQrCode() {
        StandInServer().start().use { server ->
            val main = mainScreen(server)
            // A ticket with two MILHAR guesses, which the searches below must bring back.
            val ticket = sell(main, 2, "M", listOf("1234", "5678"))

            val busca = main.open(BuscaBilheteFragment.startInstance)
            busca.findViewById<EditText>(R.id.ed_terminal).setText(server.terminalId)
            // The ticket's date is read in the server's format and typed in the ddMMyyyyHHmm form
            // the field takes.
            busca.findViewById<EditText>(R.id.ed_data).setText(ticket.dtConcurso.parseArmyLongDate().asString("ddMMyyyyHHmm"))
            busca.findViewById<EditText>(R.id.ed_nr_jogo).setText(ticket.nrJogo.toString())
            busca.findViewById<View>(R.id.bt_buscar).performClick()
            assertEquals(listOf("M" to listOf("1234", "5678")), main.replayed())
            assertEquals("Bilhete recuperado!", ShadowToast.getTextOfLatestToast())

            // The scan is started from the activity, whose result hands the QR text to the search.
            main.supportFragmentManager.popBackStackImmediate()
            val scanner = main.open(BuscaBilheteFragment.startInstance)
            fun scan(text: String) {
                scanner.findViewById<View>(R.id.bt_ler_qrcode_busca).performClick()
                // The tap starts the scanner for a result, and its intent is taken from the shadow
                // activity.
                val scan = shadowOf(main).nextStartedActivityForResult
                // The scanner activity runs through its whole lifecycle and is destroyed without
                // scanning.
                Robolectric.buildActivity(CustomScannerActivity::class.java, scan.intent).setup().pause().stop().destroy()
                // The scan is faked by handing the main activity a result whose SCAN_RESULT extra
                // is the given text.
                shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                    Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
            }
            // A code too short for terminal, game number and date is a search error.
            scan("0042")
            assertEquals("Erro ao buscar ...", ShadowToast.getTextOfLatestToast())
            // The ticket's own QR text finds the same bets.
            scan(qrText(ticket))
            assertEquals(listOf("M" to listOf("1234", "5678")), main.replayed())

            main.supportFragmentManager.popBackStackImmediate()
            val missing = main.open(BuscaBilheteFragment.startInstance)
            missing.findViewById<EditText>(R.id.ed_terminal).setText(server.terminalId)
            missing.findViewById<EditText>(R.id.ed_data).setText(ticket.dtConcurso.parseArmyLongDate().asString("ddMMyyyyHHmm"))
            // The number after the ticket's game number has no ticket.
            missing.findViewById<EditText>(R.id.ed_nr_jogo).setText("${ticket.nrJogo + 1}")
            missing.findViewById<View>(R.id.bt_buscar).performClick()
            // The earlier success toast stays the latest until another replaces it, so the wait is
            // for a different text.
            AppHost.await { ShadowToast.getTextOfLatestToast().takeIf { it != "Bilhete recuperado!" } }
            assertEquals("Não achou o bilhete informado!!", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun findsAPreTicketByItsCode() {
        StandInServer().start().use { server ->
            val main = mainScreen(server)
            val busca = main.open(BuscaPreBilheteFragment.startInstance)
            // XX0000 is a code the server does not know.
            busca.findViewById<EditText>(R.id.cod_pre_bilhete).setText("XX0000")
            busca.findViewById<View>(R.id.bt_buscar_pre).performClick()
            assertEquals("Não achou o pré-bilhete informado!!", AppHost.await { ShadowToast.getTextOfLatestToast() })

            busca.findViewById<EditText>(R.id.cod_pre_bilhete).setText("PB1001")
            busca.findViewById<View>(R.id.bt_buscar_pre).performClick()
            // PB1001 replays as two bets: MILHAR with two guesses and CENTENA with one.
            assertEquals(listOf("M" to listOf("1234", "5678"), "C" to listOf("321")), main.replayed())
            assertEquals("Pré-Bilhete recuperado!", ShadowToast.getTextOfLatestToast())
        }
    }
}
