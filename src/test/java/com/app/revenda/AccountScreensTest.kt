/*
 * Drives the account screens of MainActivity under Robolectric against a StandInServer, acting as
 * a user would. Each test runs inside withMain, which fills the shared sunmi and main fields, so
 * every helper is only usable inside that block. Screens are opened either by tapping the drawer
 * item for a NavigationItem id or by pushing a fragment directly. Every wait goes through
 * AppHost.await with a condition on the current fragment, dialog or view text. Results are read
 * from the Impressao lines of the print dialog, the requests the server recorded (settlements,
 * credits) and the images on the Sunmi paper.
 */
package com.app.revenda

import android.content.ClipboardManager
import android.content.Context
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.app.revenda.data.models.BilheteVendaCredito
import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.data.models.NavigationItem
import com.app.revenda.ui.busca_bilhete.BuscaBilheteFragment
import com.app.revenda.ui.busca_pre_bilhete.BuscaPreBilheteFragment
import com.app.revenda.ui.extrato.ExtratoFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.pagamento_premios.PagamentoFragment
import com.app.revenda.ui.pre_acerto.PreAcertoFragment
import com.app.revenda.ui.resultados.ResultadosFragment
import com.app.revenda.ui.resumo_dia.ResumoFragment
import com.app.revenda.ui.venda_credito.VendaCreditoFragment
import com.app.revenda.utils.extensions.asString
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.printer.SunmiDevice
import stubs.server.StandInServer
import stubs.start.AppHost
import java.util.Calendar
import java.util.Date

/** Statements, day summary, pre-settlement by cash and by PIX, credit sale: each through its screen. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    /**
     * Printer device of the current test; its paper.images grows by one per printed receipt.
     */
    private lateinit var sunmi: SunmiDevice
    private lateinit var main: MainActivity

    /**
     * use closes the server even when an assertion in the body throws.
     */
    private fun withMain(body: (StandInServer) -> Unit) = StandInServer().start().use { server ->
        sunmi = StoredTickets.sunmi()
        main = StoredTickets.mainScreen(server)
        body(server)
    }

    // A sale of R$ 2,00 (milhar 1234 on the afternoon lottery), through the cart's presenter.
    private fun sell() {
        StoredTickets.sell(main, 2, "M", listOf("1234"), 2.0)
    }

    // Taps the drawer item of a function id, as the user does, and waits for its screen.
    private fun open(id: Int): Fragment {
        // The position is the first adapter item that is an ItemMenu with this id. Items that are
        // not an ItemMenu become null through as? and never match; with no match, first throws
        // NoSuchElementException.
        val drawer = main.findViewById<ListView>(R.id.left_drawer)
        // Captured before the tap so that shown waits for a different fragment and not the one
        // already on screen.
        val before = current()
        drawer.performItemClick(null, (0 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as? ItemMenu)?.id == id }, 0)
        return shown(before)
    }

    private fun current() = main.supportFragmentManager.findFragmentById(R.id.content)

    /**
     * The new screen must be another instance with a view and in the resumed state, so that
     * lookups and clicks reach a live screen.
     */
    private fun shown(before: Fragment?): Fragment = AppHost.await { current()?.takeIf { it !== before && it.view != null && it.isResumed } }

    /**
     * Throws NullPointerException if the fragment has no view yet.
     */
    private fun <T : View> Fragment.v(id: Int): T = view!!.findViewById(id)

    /**
     * Each click is followed by an await whose condition holds at once, before the caller reads
     * the result.
     */
    private fun click(view: View, id: Int) { view.findViewById<View>(id).performClick(); AppHost.await { true } }

    /**
     * Result dialogs are found by the tag "activity". takeIf holds the wait until the dialog has
     * created its view.
     */
    private fun dialogOf(): DialogFragment =
        AppHost.await { (main.supportFragmentManager.findFragmentByTag("activity") as? DialogFragment)?.takeIf { it.view != null } }

    /**
     * The printed content travels in the dialog's arguments under "extrato" as a serialized
     * Impressao.
     */
    private fun dialogImpressao() = dialogOf().arguments!!.getSerializable("extrato") as Impressao

    /**
     * Lines with no text are dropped, so index-based checks must use dialogImpressao().lines and
     * not this list.
     */
    private fun dialogLines() = dialogImpressao().lines!!.mapNotNull { it.text }

    /**
     * Only a dialog that is still showing counts, so an alert that has already been dismissed is
     * not read again.
     */
    private fun latestAlert() = AppHost.texts(AppHost.await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }.window!!.decorView)

    @Test
    fun statementShowsTheSaleAndPrints() = withMain {
        sell()
        val extrato = open(NavigationItem.EXTRATO)
        assertEquals("EXTRATO", extrato.v<TextView>(R.id.tv_title).text.toString())
        click(extrato.view!!, R.id.bt_buscar)
        val lines = dialogLines()
        // "APOSTAS: 1" must be a whole line. The sales line only has to start with "VENDAS:" and
        // end with the comma-decimal amount 2,00 of the one sale.
        assertTrue(lines.toString(), "APOSTAS: 1" in lines && lines.any { it.startsWith("VENDAS:") && it.endsWith("2,00") })
        click(dialogOf().view!!, R.id.bt_print)
        // Printing from the dialog puts exactly one image on the paper.
        assertEquals(1, sunmi.paper.images.size)
        // Dismissing the dialog frees the "activity" tag for the pre-cash tape dialog read at the
        // end of the test.
        dialogOf().dismiss()

        // a daily statement's start day can be picked again, a later one too: its end day follows it
        fun pick(day: Calendar) {
            click(extrato.view!!, R.id.ed_data_inicial)
            // The date picker lives in the framework fragment manager, not the support one, under
            // the tag "ResumoFragment".
            val picker = main.fragmentManager.findFragmentByTag("ResumoFragment") as DatePickerDialog
            picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            // onDayOfMonthSelected only changes the picker, and notifyOnDateListener hands the
            // date to the screen as the OK button would.
            picker.notifyOnDateListener()
            picker.dismiss()
        }
        // Yesterday first, then today: picking a later start day after an earlier one must also be
        // accepted.
        pick(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) })
        pick(Calendar.getInstance())
        // The start field shows the last day picked, today, in "EEE, d MMM yyyy" form.
        assertEquals(Date().asString("EEE, d MMM yyyy"), extrato.v<TextView>(R.id.ed_data_inicial).text.toString())

        // the pre-cash tape asks for the promoter's password, and the server refuses a wrong one
        val fita = open(NavigationItem.EXTRATO_FITA_PRECAIXA)
        // Only this tape shows the promoter id and password fields.
        assertEquals(View.VISIBLE, fita.v<View>(R.id.ll_promotor_dados).visibility)
        fita.v<EditText>(R.id.ed_id_promotor).setText("10")
        fita.v<EditText>(R.id.ed_senha_promotor).setText("0000")
        click(fita.view!!, R.id.bt_buscar)
        // The password 0000 reaches the server and is refused with an alert, not a dialog.
        assertTrue("Promotor ou senha inválidos!" in latestAlert())
        // The alert is dismissed so that latestAlert and dialogOf do not find it again.
        ShadowDialog.getLatestDialog().dismiss()
        fita.v<EditText>(R.id.ed_senha_promotor).setText("4321")
        click(fita.view!!, R.id.bt_buscar)
        // With the password 4321 the tape dialog opens, with its title among the lines.
        assertTrue("FITA DE PRÉ-CAIXA" in dialogLines())
    }

    @Test
    fun daySummaryCountsTodaysSalesAndPrints() = withMain {
        sell()
        sell()
        val resumo = open(NavigationItem.RESUMO_DIA)
        // tv_info holds the summary only once it contains QUANTIDADE, so the wait runs until the
        // server has answered.
        val info = AppHost.await { resumo.v<TextView>(R.id.tv_info).text.toString().takeIf { "QUANTIDADE" in it } }
        // Two sales of R$ 2,00 give a count of 2, and the machine shown is 4242.
        assertTrue(info, "MÁQUINA: 4242" in info && "QUANTIDADE: 2" in info)
        // Total: 2 × 2,00 = 4,00.
        assertTrue(resumo.v<TextView>(R.id.tv_valor_total).text.endsWith("4,00"))
        click(resumo.view!!, R.id.bt_imprimir)
        assertEquals(1, sunmi.paper.images.size)
    }

    @Test
    fun cashPreSettlementShowsBalancePrintsReceiptAndMarksReprint() = withMain { server ->
        sell()
        val pre = open(NavigationItem.PRE_ACERTO)
        // The balance after one sale of 2,00 must read 2,00. Swapping the comma for a dot lets the
        // check hold with either decimal separator.
        AppHost.await { pre.v<TextView>(R.id.tv_saldo_atual).text.toString().takeIf { it.startsWith("Saldo Atual:R$ ") && it.replace(',', '.').endsWith("2.00") } }

        // both values zero, then no password: refused before anything is sent
        pre.v<EditText>(R.id.ed_id_promotor).setText("10")
        // Both amounts are still zero, so the credit field is flagged before the password is
        // checked.
        click(pre.view!!, R.id.bt_enviar)
        assertEquals("Valor inválido!", pre.v<EditText>(R.id.ed_valor_credito).error)
        // Digits are read as cents: "150" is R$ 1,50, the value the server receives.
        pre.v<EditText>(R.id.ed_valor_credito).setText("150")
        click(pre.view!!, R.id.bt_enviar)
        assertEquals("Preencha uma senha!", pre.v<EditText>(R.id.ed_senha).error)
        // Neither refusal sent a settlement to the server.
        assertTrue(server.settlements.isEmpty())

        pre.v<EditText>(R.id.ed_senha).setText("4321")
        click(pre.view!!, R.id.bt_enviar)
        val lines = dialogLines()
        // single() also fails if more than one settlement was sent.
        assertEquals(1.5, server.settlements.single()["valor"])
        // The receipt shows the value 1,50 and the new balance 2,00 − 1,50 = 0,50.
        assertTrue(lines.toString(), lines.any { it.startsWith("VALOR:") && it.endsWith("1,50") } && lines.any { it.startsWith("SALDO ATUAL:") && it.endsWith("0,50") })
        // The receipt prints once on its own, without a tap on print.
        assertEquals(1, sunmi.paper.images.size)
        // The password field is cleared after a successful send.
        assertEquals("", pre.v<EditText>(R.id.ed_senha).text.toString())
        assertEquals("1a Via", dialogImpressao().lines!![3].text)
        click(dialogOf().view!!, R.id.bt_print)
        assertEquals("2a Via", dialogImpressao().lines!![3].text)
        assertEquals(2, sunmi.paper.images.size)
    }

    @Test
    fun pixPreSettlementStaysUnpaidUntilPaid() = withMain { server ->
        val pre = open(NavigationItem.PRE_ACERTO)
        // the app's TCP client takes one request at a time: the balance is in before anything else is sent
        AppHost.await { pre.v<TextView>(R.id.tv_saldo_atual).text.toString().takeIf { it.any(Char::isDigit) } }
        // Choosing PIX shows the PIX panel in place of the cash fields.
        click(pre.view!!, R.id.rb_pix)
        assertEquals(View.VISIBLE, pre.v<View>(R.id.ll_pix).visibility)
        // "400" is R$ 4,00, below the R$ 5,00 minimum, so the screen only shows a toast.
        pre.v<EditText>(R.id.ed_valor_pix).setText("400")
        click(pre.view!!, R.id.bt_gerar_pix)
        assertEquals("Valor minímo R$ 5,00", ShadowToast.getTextOfLatestToast())

        // "2500" is R$ 25,00, which appears as 25.00 in the copied code.
        pre.v<EditText>(R.id.ed_valor_pix).setText("2500")
        click(pre.view!!, R.id.bt_gerar_pix)
        // tv_pix is filled with the charge id once the server has answered.
        val id = AppHost.await { pre.v<TextView>(R.id.tv_pix).text.toString().takeIf { it.isNotEmpty() } }
        assertEquals(View.VISIBLE, pre.v<View>(R.id.iv_pix_container).visibility)
        assertTrue(pre.v<ImageView>(R.id.iv_pix).drawable != null)
        click(pre.view!!, R.id.bt_copiar_pix)
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied code must carry the prefix, the amount and the charge id.
        assertTrue(clip, clip.startsWith("000201") && "25.00" in clip && id in clip)

        click(pre.view!!, R.id.bt_verificar_pix)
        // An unpaid charge gives a toast and leaves the QR code on screen.
        AppHost.await { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Pagamento não confirmado!") } }
        assertEquals(View.VISIBLE, pre.v<View>(R.id.iv_pix_container).visibility)

        // markPixPaid returns true for a charge id the server knows.
        assertTrue(server.markPixPaid(id))
        click(pre.view!!, R.id.bt_verificar_pix)
        assertTrue("Pagamento realizado com sucesso!" in latestAlert())
        // Once payment is confirmed, an alert reports it and the QR code is hidden.
        assertEquals(View.GONE, pre.v<View>(R.id.iv_pix_container).visibility)
    }

    // A screen taken back from the back stack gets a new view, which its presenter still reaches.
    @Test
    fun screensBackFromTheBackStackStillHearTheirPresenters() = withMain {
        // The fragment is pushed and then covered by a blank Fragment. Popping the back stack
        // rebuilds its view, and the helper waits for a resumed view that differs from the first
        // one.
        fun back(fragment: Fragment): View {
            main.pushFragment(fragment)
            val first = AppHost.await { fragment.view?.takeIf { fragment.isResumed } }
            main.pushFragment(Fragment())
            AppHost.await { current()?.takeIf { it !== fragment } }
            main.supportFragmentManager.popBackStack()
            return AppHost.await { fragment.view?.takeIf { it !== first && fragment.isResumed } }
        }
        // The button's text right after the click is the loading label that the presenter puts on
        // the new view.
        fun loading(view: View, id: Int) = view.findViewById<Button>(id).run { performClick(); text.toString() }

        val resumo = back(ResumoFragment.startInstance)
        AppHost.await { resumo.findViewById<TextView>(R.id.tv_info).text.takeIf { "QUANTIDADE" in it } }
        val pre = back(PreAcertoFragment.startInstance)
        AppHost.await { pre.findViewById<TextView>(R.id.tv_saldo_atual).text.takeIf { it.any(Char::isDigit) } }
        assertEquals("Buscando ...", loading(back(BuscaBilheteFragment.startInstance), R.id.bt_buscar))
        assertEquals("Buscando ...", loading(back(BuscaPreBilheteFragment.startInstance), R.id.bt_buscar_pre))
        val pagamento = back(PagamentoFragment.startInstance)
        // Terminal, game number and bet date are all set to "1" so that the search goes on to
        // validation.
        listOf(R.id.ed_id_terminal, R.id.ed_numero_jogo, R.id.ed_dt_aposta).forEach { pagamento.findViewById<EditText>(it).setText("1") }
        assertEquals("Validando bilhete...", loading(pagamento, R.id.bt_buscar))
        val venda = back(VendaCreditoFragment.startInstance)
        venda.findViewById<EditText>(R.id.ed_valor_credito).setText("100")
        venda.findViewById<EditText>(R.id.ed_celular).setText("5511987654321")
        // bt_vender shows the confirmation step, and only bt_confirmar sends the request.
        venda.findViewById<View>(R.id.bt_vender).performClick()
        assertEquals("Enviando solicitação...", loading(venda, R.id.bt_confirmar))
        val lotteries = back(ResultadosFragment.startInstance).findViewById<LinearLayout>(R.id.ll_listagem)
        // The loading label is on the button of the first lottery row in the list.
        assertEquals("Carregando...", loading(lotteries.getChildAt(0), R.id.btn_item))
        assertEquals("Carregando...", loading(back(ExtratoFragment.startInstance), R.id.bt_buscar))
        // The statement search ends in its dialog, which shows that the presenter's answer reached
        // the rebuilt screen.
        dialogOf()
    }

    @Test
    fun creditSaleChecksConfirmsAndPrints() = withMain { server ->
        val venda = open(NavigationItem.VENDER_CREDITO)
        // An empty value is flagged on the credit field.
        click(venda.view!!, R.id.bt_vender)
        assertEquals("Valor inválido!", venda.v<EditText>(R.id.ed_valor_credito).error)
        // "102550" is read as cents: R$ 1025,50, which is what the server receives.
        venda.v<EditText>(R.id.ed_valor_credito).setText("102550")
        // A ten-digit number, with no country code, is refused.
        venda.v<EditText>(R.id.ed_celular).setText("1198765432")
        click(venda.view!!, R.id.bt_vender)
        assertTrue(venda.v<EditText>(R.id.ed_celular).error.toString().startsWith("CELULAR inválido!"))
        // The confirmation step stays hidden while the input is invalid.
        assertEquals(View.GONE, venda.v<View>(R.id.wrapper_confirm).visibility)

        venda.v<EditText>(R.id.ed_celular).setText("5511987654321")
        // The field formats the 13 digits as "+55 (11) 98765-4321".
        assertEquals("+55 (11) 98765-4321", venda.v<EditText>(R.id.ed_celular).text.toString())
        click(venda.view!!, R.id.bt_vender)
        assertEquals(View.VISIBLE, venda.v<View>(R.id.wrapper_confirm).visibility)
        // The confirmation shows the agent and the number without formatting, and the server
        // receives it the same way.
        assertEquals("AGENTE:4242\nCELULAR CLIENTE: 5511987654321", venda.v<TextView>(R.id.tv_info).text.toString())
        click(venda.view!!, R.id.bt_confirmar)

        val dialog = dialogOf()
        val credit = server.credits.single()
        assertEquals(1025.5, credit["valor"])
        assertEquals("5511987654321", credit["telefone"])
        // The code the server returned is carried into the dialog's BilheteVendaCredito and shown
        // in tv_codigo.
        assertEquals(credit["codigo"], (dialog.arguments!!.getSerializable("bilhete") as BilheteVendaCredito).codigo)
        assertEquals(credit["codigo"], dialog.view!!.findViewById<TextView>(R.id.tv_codigo).text.toString())
        assertTrue("CELULAR: +55 (11) 98765-4321" in dialog.view!!.findViewById<TextView>(R.id.tv_infos).text)
        // Unlike the cash receipt, the credit receipt only prints when print is tapped.
        assertEquals(0, sunmi.paper.images.size)
        click(dialog.view!!, R.id.bt_print)
        assertEquals(1, sunmi.paper.images.size)
    }
}
