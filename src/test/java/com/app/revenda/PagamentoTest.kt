package com.app.revenda

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.app.revenda.StoredTickets.mainScreen
import com.app.revenda.StoredTickets.qrText
import com.app.revenda.StoredTickets.sell
import com.app.revenda.StoredTickets.sunmi
import com.app.revenda.data.models.RespostaBilheteUnico
import com.app.revenda.ui.extrato.BilhetePagamentoDialogFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.pagamento_premios.PagamentoFragment
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.formatMoney
import com.app.revenda.utils.extensions.parseArmyLongDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer
import stubs.start.AppHost

@RunWith(RobolectricTestRunner::class)
class PagamentoTest {

    /**
     * Reads a view's text by id, as a String.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * isShown is true only if the view and all its ancestors are visible.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).isShown

    private fun MainActivity.pagamento(): View {
        // The view is created once the push is carried out, so it is awaited rather than read at
        // once.
        val fragment = PagamentoFragment.startInstance.also { pushFragment(it) }
        return AppHost.await { fragment.view }
    }

    // Types the ticket's terminal, game number and bet date and waits for the answer to the look-up.
    private fun View.lookUp(ticket: RespostaBilheteUnico, terminal: String) {
        // Both cancel buttons are pressed, so a form left on either a found or a not-found result
        // goes back to input.
        findViewById<View>(R.id.bt_cancelar_nao_encontrado).performClick()
        findViewById<View>(R.id.bt_cancelar).performClick()
        findViewById<EditText>(R.id.ed_id_terminal).setText(terminal)
        findViewById<EditText>(R.id.ed_numero_jogo).setText(ticket.nrJogo.toString())
        // The ticket date is parsed and typed as twelve digits: day, month, year, hour and minute.
        findViewById<EditText>(R.id.ed_dt_aposta).setText(ticket.dtConcurso.parseArmyLongDate().asString("ddMMyyyyHHmm"))
        findViewById<View>(R.id.bt_buscar).performClick()
        // the search buttons wait for the answer, then take their labels back
        assertEquals("Validando bilhete...", text(R.id.bt_buscar))
        // The wait ends on either result: confirm for a ticket found, or the not-found form.
        AppHost.await { (shown(R.id.wrapper_confirm) || shown(R.id.wrapper_form_nao_encontrado)).takeIf { it } }
        assertEquals("Buscar", text(R.id.bt_buscar))
    }

    /**
     * Finds the BilhetePagamentoDialogFragment shown under the tag "activity", and waits until it
     * has a view.
     */
    private fun MainActivity.receipt() = AppHost.await {
        (supportFragmentManager.findFragmentByTag("activity") as? BilhetePagamentoDialogFragment)?.view
    }

    @Test
    fun paysAWinningTicketInCashOnceAndTellsALoserApart() {
        StandInServer().start().use { server ->
            val printer = sunmi()
            val main = mainScreen(server)
            // Only this ticket is sold with 2.0 as its last argument; the checks below show it
            // pays 8000.
            val winner = sell(main, 2, "M", listOf("1234"), 2.0)
            val loser = sell(main, 2, "M", listOf("9999"))
            val another = sell(main, 2, "M", listOf("1234"))
            val form = main.pagamento()

            form.lookUp(winner, server.terminalId)
            assertEquals(8000f.formatMoney(), form.text(R.id.tv_valor_premio))
            form.findViewById<View>(R.id.bt_confirmar).performClick()
            val receipt = main.receipt()
            assertEquals(8000f.formatMoney(), receipt.text(R.id.tv_valor_premio))
            assertEquals(false, receipt.shown(R.id.ll_pix_info))
            // Exactly one payment is sent, of 8000.0 with an empty Pix type, so it is paid in
            // cash.
            assertEquals(listOf(8000.0 to ""), server.payments.map { it["valor"] to it["pixTipo"] })

            // The receipt prints once.
            receipt.findViewById<View>(R.id.bt_print).performClick()
            // The second press does not print; it only shows the already-printed toast.
            receipt.findViewById<View>(R.id.bt_print).performClick()
            assertEquals(1, printer.paper.images.size)
            assertEquals("Bilhete já foi impresso!", ShadowToast.getTextOfLatestToast())
            receipt.findViewById<View>(R.id.bt_close).performClick()
            // Closing the receipt leaves the search button with its normal label.
            assertEquals("Buscar", form.text(R.id.bt_buscar))

            // Looking up the same ticket again shows it as paid and hides both ways to pay.
            form.lookUp(winner, server.terminalId)
            assertEquals("Esse bilherte já foi pago!!", form.text(R.id.tv_cabecalho))
            assertEquals(false, form.shown(R.id.bt_confirmar) || form.shown(R.id.bt_baixar_premio_pix))
            // the next, unpaid ticket has its own header and client line again
            form.lookUp(another, server.terminalId)
            assertEquals("Confirma o pagamento do prêmio?", form.text(R.id.tv_cabecalho))
            assertEquals(true, form.shown(R.id.tv_info_cliente))

            // The losing ticket shows the not-won message and adds no payment.
            form.lookUp(loser, server.terminalId)
            assertEquals("Bilhete não premiado.", form.text(R.id.msg_informacao))
            assertEquals(1, server.payments.size)
        }
    }

    @Test
    fun paysByPixTheTicketOfAScannedQrCode() {
        StandInServer().start().use { server ->
            val main = mainScreen(server)
            val winner = sell(main, 3, "C", listOf("060"), 1.0)
            val form = main.pagamento()

            fun scan(text: String) {
                // The scanner is started for a result, and the reply is delivered with the
                // SCAN_RESULT and SCAN_RESULT_FORMAT extras it would carry.
                form.findViewById<View>(R.id.bt_ler_qrcode).performClick()
                val scan = shadowOf(main).nextStartedActivityForResult
                shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                    Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
            }
            // a code too short for terminal, game number and date is a read error, and the form stays usable
            scan("0042")
            assertEquals("Erro de leitura...", ShadowToast.getTextOfLatestToast())
            assertEquals("Buscar", form.text(R.id.bt_buscar))
            // qrText gives the QR code text for the sold ticket.
            scan(qrText(winner))
            AppHost.await { form.shown(R.id.wrapper_confirm).takeIf { it } }
            assertEquals(600f.formatMoney(), form.text(R.id.tv_valor_premio))

            form.findViewById<View>(R.id.bt_baixar_premio_pix).performClick()
            // Index 3 of the Pix type spinner is the entry the receipt shows as "E-mail".
            form.findViewById<Spinner>(R.id.sp_pix_tipo).setSelection(3)
            form.findViewById<EditText>(R.id.ed_pix_chave).setText("premio@cliente.example")
            form.findViewById<View>(R.id.bt_baixar_premio_pix_confirmar).performClick()
            // The confirm button is disabled as soon as it is pressed.
            assertEquals(false, form.findViewById<View>(R.id.bt_baixar_premio_pix_confirmar).isEnabled)
            val receipt = main.receipt()
            assertEquals("E-mail", receipt.text(R.id.tv_pixTipo))
            assertEquals("premio@cliente.example", receipt.text(R.id.tv_pixChave))
            // Exactly one payment reaches the server, with the chosen type and key.
            assertEquals(listOf("E-mail" to "premio@cliente.example"), server.payments.map { it["pixTipo"] to it["pixChave"] })
        }
    }
}
