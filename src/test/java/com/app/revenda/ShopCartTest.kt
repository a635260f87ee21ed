/*
 * Exercises the shopping cart end to end under Robolectric with native graphics. Bets go straight
 * into MainActivity.apostaUnica and the cart is finalized through its buttons; the tests then
 * check the sale, printing on a fake IPOS printer service, WhatsApp sharing, a refused bet, a
 * forced update and restoring the saved cart. Every test starts a StandInServer and goes through
 * loggedIn, which runs the startup, authenticates, installs PosPrinter and waits until the app
 * drives it through JicaiPrinter. tapId and settle let the main looper run after each tap, and
 * dialogView waits for a view in the latest dialog, so each step finds the UI the previous one
 * opened.
 */
package com.app.revenda

import android.app.Dialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.IntentFilter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.models.PremioNovo
import com.app.revenda.printer.JicaiPrinter
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.splash.SplashActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.formatDecimal
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.iposprinter.iposprinterservice.IPosPrinterCallback
import com.iposprinter.iposprinterservice.IPosPrinterService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.device.DeviceServices
import stubs.server.StandInServer
import stubs.start.AppHost
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.Date
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopCartTest {

    /** The IPOS printer the device offers: it keeps each job's images, and reports its first [fails] jobs failed. */
    private class PosPrinter(var fails: Int = 0) : IPosPrinterService.Stub() {
        /**
         * The list starts with one open job. printBitmap appends to the last list and
         * printerPerformPrint opens a new one, so finished jobs are the non-empty lists and an
         * empty list always trails; tests read it under the same lock while the app prints.
         */
        val jobs = mutableListOf<MutableList<Bitmap>>(mutableListOf())
        override fun getPrinterStatus() = 0
        override fun printerInit(callback: IPosPrinterCallback?) {}
        override fun setPrinterPrintAlignment(alignment: Int, callback: IPosPrinterCallback?) {}
        override fun printBitmap(alignment: Int, size: Int, bitmap: Bitmap, callback: IPosPrinterCallback?) { synchronized(jobs) { jobs.last() += bitmap } }
        override fun printerPerformPrint(feedLines: Int, callback: IPosPrinterCallback?) {
            synchronized(jobs) { jobs += mutableListOf<Bitmap>() }
            // With fails = 1 the first job compares 1 <= 0 and reports false, leaving 0; every
            // later job compares 0 or less <= 0 and reports true.
            callback?.onRunResult(fails-- <= 0)
        }
    }

    @Test
    fun finalizeTwoLotteryCartPrintItAndSendItByWhatsapp() {
        StandInServer().start().use { server ->
            val printer = PosPrinter()
            // One MainActivity per test, already logged in and bound to this printer.
            val main = loggedIn(server, printer)
            // Two guesses at 2.0 plus one at 5.0 make the 9.0 the cart header must show.
            main.addBet("L2-Tarde", "M", listOf("1234", "5678"), 2.0)
            main.addBet("L3-Noite", "C", listOf("321"), 5.0)
            main.tapId(R.id.bt_shop_cart)
            // formatDecimal gives the expected text in the app's own number format.
            assertEquals(9.0.formatDecimal(), main.findViewById<TextView>(R.id.tv_head_valor_total).text.toString())

            main.tapId(R.id.bt_finalizar_aposta)
            // A CPF typed into the dialog that opens after Finalizar.
            dialogView<EditText>(R.id.ed_cpf).setText("12345678909")
            dialogView<View>(R.id.bt_aceito).performClick()
            // The ticket dialog is recognised by its NR JOGO view; it opens only once the server
            // has answered the bet.
            val nrJogo = AppHost.await { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_bilhete_unico_nr_jogo) }
            assertEquals("00001", nrJogo.text.toString())
            // single() asserts that exactly one bet was posted for the whole two-lottery cart.
            val sent = server.bets.single()["aposta"] as Map<*, *>
            // The bilhetes go out in cart order, each with its lottery list under "L".
            assertEquals(listOf("[2]", "[3]"), (sent["B"] as List<*>).map { (it as Map<*, *>)["L"].toString() })
            assertEquals(9.0, (sent["T"] as Number).toDouble(), 0.0)
            // A sold cart is emptied.
            assertEquals(0, main.apostaUnica.getSize())

            dialogView<View>(R.id.bt_print).performClick()
            // Printing goes through the fake service off the main thread, hence the long wait for
            // the success toast.
            AppHost.await(20000) { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Bilhete foi impresso!" } }
            // Three jobs with images: the two tickets and the closing total, in that order.
            val printed = AppHost.await { synchronized(printer.jobs) { printer.jobs.filter { it.isNotEmpty() }.takeIf { it.size == 3 } } }
            // Each printed image is 381 pixels wide and is also written as a PNG under
            // target/screens for inspection.
            printed.flatten().forEachIndexed { i, b ->
                assertEquals(381, b.width)
                FileOutputStream(File("target/screens/ticket-$i.png").apply { parentFile.mkdirs() }).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            assertTrue(printed[0].sumOf { it.height } > printed[2].sumOf { it.height })   // a ticket, then the grand total
            // Following StoredTickets.qrText: terminal 4242 padded to six digits, NR JOGO 00001
            // padded to five, twelve digits of draw date as ddMMyyyyHHmm, then 001. The message
            // shows what was decoded.
            assertTrue(qr(printed[0][0]), qr(printed[0][0]).matches(Regex("00424200001\\d{12}001")))   // terminal, NR JOGO, draw date
            // it opens with the region's logo that the login fetched, centred
            val logo = BitmapFactory.decodeFile(logo().path)
            // The logo is searched for in the first ticket's first image.
            val ticket = printed[0][0]
            // The logo's left edge when centred: for a 381-wide ticket and a 181-wide logo, x =
            // 100.
            val x = (ticket.width - logo.width) / 2
            // The first row whose pixel at x matches the logo's top-left pixel is taken as the
            // logo's top.
            val y = (0 until ticket.height).first { near(ticket.getPixel(x, it), logo.getPixel(0, 0)) }
            // Every logo pixel must match the ticket at the same offset, so the logo is drawn
            // whole and centred there.
            assertTrue((0 until logo.width).all { c -> (0 until logo.height).all { r -> near(ticket.getPixel(x + c, y + r), logo.getPixel(c, r)) } })

            // WhatsApp: "Contato" shares the PDF at once; "Enviar" opens the chat first, then shares it on return
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs()
            // settle lets the WhatsApp dialog with the phone field open.
            dialogView<View>(R.id.bt_whatsapp).performClick(); settle()
            dialogView<EditText>(R.id.ed_celular).setText("11987654321")
            dialogView<View>(R.id.bt_enviar_contato).performClick()
            // The Contato path shares the PDF without first opening a chat.
            assertPdfShared(AppHost.nextStarted { it.action == Intent.ACTION_SEND })

            // Registering the chat activity and an https VIEW filter for api.whatsapp.com makes
            // the app's chat link resolvable, which the Enviar path needs.
            val chat = ComponentName("com.whatsapp", "com.whatsapp.Conversation")   // WhatsApp is installed
            shadowOf(main.packageManager).addActivityIfNotPresent(chat)
            shadowOf(main.packageManager).addIntentFilterForActivity(chat, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https"); addDataAuthority("api.whatsapp.com", null)
            })
            dialogView<View>(R.id.bt_enviar).performClick()
            // Enviar opens the chat for a result, with the number behind country code 55.
            val opened = shadowOf(main).nextStartedActivityForResult
            assertTrue(opened.intent.data.toString(), opened.intent.data.toString().startsWith("https://api.whatsapp.com/send?phone=55"))
            // Returning from the chat, with result code 0, is what triggers sharing the PDF.
            shadowOf(main).receiveResult(opened.intent, 0, null)
            assertPdfShared(AppHost.nextStarted { it.action == Intent.ACTION_SEND })
        }
    }

    @Test
    fun refusedBetShowsTheServerMessageAndKeepsTheCart() {
        StandInServer().start().use { server ->
            val main = loggedIn(server, PosPrinter())
            main.addBet("L1-Madrugada", "M", listOf("1234"), 2.0)   // its draw closes at 00:01
            main.tapId(R.id.bt_shop_cart); main.tapId(R.id.bt_finalizar_aposta)
            dialogView<View>(R.id.bt_aceito).performClick()
            // The refusal is found by the dialog whose texts include the title Atenção!!.
            val alert = AppHost.await { ShadowDialog.getLatestDialog()?.let { AppHost.texts(it.window!!.decorView) }?.takeIf { "Atenção!!" in it } }
            assertTrue(alert.toString(), alert.any { it.startsWith("Loteria L1-Madrugada encerrada") })
            // The refused bilhete stays in the cart.
            assertEquals(1, main.apostaUnica.getSize())
            assertEquals("", main.apostaUnica.nrCpf)   // the CPF field, left as it opened, passes on no CPF
            // The server refused the bet, so nothing was stored as sold.
            assertTrue(server.bets.isEmpty())
        }
    }

    @Test
    fun ticketThePrinterFailedIsPrintedOnRetry() {
        StandInServer().start().use { server ->
            val printer = PosPrinter(fails = 1)
            val main = loggedIn(server, printer)
            main.addBet("L3-Noite", "C", listOf("321"), 5.0)
            val ticket = main.sellCart()
            ticket.findViewById<View>(R.id.bt_print).performClick()
            // The failed job brings up the retry message.
            AppHost.await(20000) { ShadowDialog.getLatestDialog()?.let { AppHost.texts(it.window!!.decorView) }?.takeIf { "Foi identificado algum problema para impressão. Tente novamente!" in it } }
            // The retry must wait until Fechar is enabled again and the printing flag is cleared,
            // or it would be refused as already printing.
            AppHost.await(20000) { ticket.findViewById<View>(R.id.bt_close).isEnabled.takeIf { it && !main.jaEstaImprimindo } }

            ticket.findViewById<View>(R.id.bt_print).performClick()
            // The failed job also left images, so three jobs hold images: the failed ticket, the
            // ticket again and the closing image.
            AppHost.await(20000) { synchronized(printer.jobs) { printer.jobs.count { it.isNotEmpty() }.takeIf { it == 3 } } }   // the ticket again, then the closing image
        }
    }

    @Test
    fun ticketDialogClosedWhileItPrintsPrintsItOnce() {
        StandInServer().start().use { server ->
            val printer = PosPrinter()
            val main = loggedIn(server, printer)
            main.addBet("L2-Tarde", "M", listOf("1234"), 2.0)
            val ticket = main.sellCart()
            ticket.findViewById<View>(R.id.bt_print).performClick()
            // Waits for the print to be under way before the second tap.
            AppHost.await { main.jaEstaImprimindo.takeIf { it } }
            ticket.findViewById<View>(R.id.bt_print).performClick()
            // The refusal shows as a toast while the first print goes on.
            assertEquals("Bilhete já está sendo impresso!", ShadowToast.getTextOfLatestToast())
            val close = ticket.findViewById<View>(R.id.bt_close)
            assertTrue(close.isEnabled)                                   // the refusal enabled Fechar
            // Fechar dismisses the ticket dialog while the job is still printing.
            close.performClick(); settle()
            assertFalse(ticket.isShowing)

            // The count is taken under the printer's lock and compared afterwards.
            AppHost.await(20000) { synchronized(printer.jobs) { printer.jobs.count { it.isNotEmpty() } }.takeIf { it == 2 && !main.jaEstaImprimindo } }
            settle()                                                      // the print's end reaches the closed dialog
            // Still two after the print's end reached the closed dialog: nothing was printed
            // again.
            assertEquals(2, synchronized(printer.jobs) { printer.jobs.count { it.isNotEmpty() } })   // the ticket, then the closing image
        }
    }

    @Test
    fun cartListShowsEachBilheteOnceAndDeletesTheOnesTapped() {
        StandInServer().start().use { server ->
            val main = loggedIn(server, PosPrinter())
            val lotteries = listOf("L1-Madrugada", "L2-Tarde", "L3-Noite")
            (0..2).forEach { day -> lotteries.forEach { main.addBet(it, "M", listOf("1234"), 2.0, day) } }
            // Three days times three lotteries: nine bilhetes, at positions 0 through 8.
            main.tapId(R.id.bt_shop_cart)
            val list = main.findViewById<RecyclerView>(R.id.rv_bets)
            // Scrolling to the end and back binds reused views to other bilhetes.
            list.scrollToPosition(8); settle(); list.scrollToPosition(0); settle()   // items bound again, to other bilhetes
            (0 until list.childCount).forEach { assertEquals(1, list.getChildAt(it).findViewById<ViewGroup>(R.id.content_expandable).childCount) }

            // cartItem takes the topmost item for the lottery, here today's L1-Madrugada.
            main.cartItem("L1-Madrugada").findViewById<View>(R.id.bt_delete_bilhete).performClick(); settle()
            main.cartItem("L3-Noite").findViewById<View>(R.id.bt_delete_bilhete).performClick(); settle()
            // After deleting today's L1 and L3, today's L2 remains, followed by all three
            // lotteries of each of the next two days.
            assertEquals(listOf("L2-Tarde") + lotteries + lotteries, main.apostaUnica.bilhetes.map { it.dsLoteria })
        }
    }

    @Test
    fun betFromAnOutdatedAppOpensTheForcedUpdate() {
        StandInServer().start().use { server ->
            val main = loggedIn(server, PosPrinter())
            // An update of 64 bytes, the length the downloaded file must have below.
            server.offerUpdate("revenda-2.apk", ByteArray(64) { it.toByte() })
            main.addBet("L3-Noite", "C", listOf("321"), 5.0)
            main.tapId(R.id.bt_shop_cart); main.tapId(R.id.bt_finalizar_aposta)
            dialogView<View>(R.id.bt_aceito).performClick()
            // The bet's reply sends the app back to the splash with FORCE_UPDATE set instead of a
            // ticket.
            val splash = AppHost.nextStarted { it.component?.className == SplashActivity::class.java.name }
            assertTrue(splash.getBooleanExtra("FORCE_UPDATE", false))
            assertEquals("Versão do app antiga favor atualizar!", ShadowToast.getTextOfLatestToast())
            // The main screen closes itself for the update.
            assertTrue(main.isFinishing)
            assertTrue(server.bets.isEmpty())

            // The splash is built from the very intent that was started, so it sees the
            // FORCE_UPDATE extra.
            Robolectric.buildActivity(SplashActivity::class.java, splash).setup()
            val ask = AppHost.await { ShadowDialog.getLatestDialog() as? AlertDialog }
            assertTrue(AppHost.texts(ask.window!!.decorView).any { it.startsWith("Houve uma atualização critica") })
            // Accepting downloads the update and opens it as a package archive.
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals("application/vnd.android.package-archive", AppHost.nextStarted { it.action == Intent.ACTION_VIEW }.type)
            // The downloaded file in Downloads holds all 64 bytes offered.
            assertEquals(64L, File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RevendaUpdate.apk").length())
        }
    }

    @Test
    fun cartCacheRestoresTheCartAfterARestart() {
        StandInServer().start().use { server ->
            val main = loggedIn(server, PosPrinter())
            main.addBet("L2-Tarde", "M", listOf("1234", "5678"), 2.0)
            main.addBet("L3-Noite", "C", listOf("321"), 5.0)
            // Waits until the cart, including the 321 guess, has been saved to shared preferences.
            AppHost.await { main.getSharedPreferences("SHOP_CART_KEY", 0).getString("SHOP_CART", null)?.takeIf { "321" in it } }

            // A new MainActivity reads the saved cart back.
            val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertEquals(listOf("L2-Tarde", "L3-Noite"), again.apostaUnica.bilhetes.map { it.dsLoteria })
            assertEquals(listOf(listOf("1234", "5678"), listOf("321")), again.apostaUnica.bilhetes.map { it.palpites.single().numeros })
            // 2 × 2.0 + 5.0 = 9.0, the same total as before the restart.
            assertEquals(9.0, again.apostaUnica.valorTotal, 0.0)
        }
    }

    private fun qr(ticket: Bitmap): String {
        // Copies the ARGB pixels for zxing's luminance source; decode throws if no QR code is
        // found.
        val pixels = IntArray(ticket.width * ticket.height).also { ticket.getPixels(it, 0, ticket.width, 0, 0, ticket.width, ticket.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(ticket.width, ticket.height, pixels)))).text
    }

    /**
     * Where the login stores the region's logo that the ticket prints.
     */
    private fun logo() = File(AppHost.app.getDir("images", 0), "ic_impressao.png")

    /** The same colour, but for the printed image's 4 bits a channel. */
    private fun near(a: Int, b: Int) = (0..16 step 8).all { abs((a shr it and 255) - (b shr it and 255)) <= 16 }

    /**
     * The share intent goes to WhatsApp as a PDF through the app's file provider, and bilhete.pdf
     * in Downloads starts with the PDF signature.
     */
    private fun assertPdfShared(intent: Intent) {
        assertEquals("com.whatsapp", intent.`package`)
        assertEquals("application/pdf", intent.type)
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.app.revenda.fileprovider", uri.authority)
        val pdf = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bilhete.pdf")
        assertEquals("%PDF", pdf.readBytes().copyOf(4).toString(Charsets.US_ASCII))
    }

    /** Logged in on the main screen, with the region's logo the login fetched; the device offers an IPOS printer, which the app falls back to after 1 s. */
    private fun loggedIn(server: StandInServer, printer: PosPrinter): MainActivity {
        // Startup against the server first, so products and the region's logo are loaded.
        val app = StoredTickets.startupLoaded(server)
        AuthHelper.authenticate(app, "1234")
        // The logo is fetched asynchronously after login.
        AppHost.await { logo().takeIf { it.exists() } }
        // The IPOS service is installed only after the login, under the package and class the app
        // binds.
        DeviceServices.install("com.iposprinter.iposprinterservice.IPosPrintService", "com.iposprinter.iposprinterservice", printer)
        // One second of main-looper time lets the printer fallback reach the IPOS service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The app drives the IPOS service through JicaiPrinter; betting waits until it is
        // connected.
        AppHost.await { app.defaultPrinter.takeIf { it is JicaiPrinter && it.isConnected() } }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Adds one palpite to the cart for [lottery] and [modality], dated [day] days from today.
     */
    private fun MainActivity.addBet(lottery: String, modality: String, guesses: List<String>, stake: Double, day: Int = 0) {
        // The product is the first one that sells [lottery].
        val produto = StartupDataHelper.loadProdutos().first { p -> p.loterias!!.any { it.dsLoteria == lottery } }
        val modalidade = produto.modalidades!!.first { it.idModalidade == modality }
        val palpite = ApostaUnico.PalpiteUnico(stake, listOf(PremioNovo(1)), produto, modalidade, 1, guesses, CreditoOperacao.Multiplicar)
        // day × 86,400,000 ms moves the date whole days ahead: day 2 is the day after tomorrow.
        apostaUnica.addPalpite(produto, modality, Date(System.currentTimeMillis() + day * 86_400_000L).asString("dd/MM/yyyy"), produto.loterias!!.filter { it.dsLoteria == lottery }, palpite)
        // Lets the cart's queued work run before the test goes on.
        AppHost.await { true }
    }

    /** Cart, Finalizar, Aceito: the ticket dialog of the cart sold. */
    private fun MainActivity.sellCart(): Dialog {
        // Opens the cart, finalizes and accepts the terms.
        tapId(R.id.bt_shop_cart); tapId(R.id.bt_finalizar_aposta)
        dialogView<View>(R.id.bt_aceito).performClick()
        // The dialog with Imprimir is the ticket; earlier dialogs lack that button.
        return AppHost.await { ShadowDialog.getLatestDialog()?.takeIf { it.findViewById<View>(R.id.bt_print) != null } }
    }

    /** The cart's topmost item shown for [lottery]. */
    private fun MainActivity.cartItem(lottery: String): View = findViewById<RecyclerView>(R.id.rv_bets).let { list ->
        (0 until list.childCount).map(list::getChildAt).filter { it.findViewById<TextView>(R.id.tv_lottery).text.toString() == lottery }.minBy { it.top }
    }

    /**
     * Taps the view with [id] on the main screen and lets the UI settle.
     */
    private fun MainActivity.tapId(id: Int) {
        findViewById<View>(id).performClick()
        settle()
    }

    /**
     * Runs pending work and then half a second of main-looper time, so delayed posts and
     * animations finish.
     */
    private fun settle() {
        AppHost.await { true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /**
     * Waits until the latest dialog has a view with [id]; the type parameter only sets the return
     * type.
     */
    private fun <T : View> dialogView(id: Int): T = AppHost.await { ShadowDialog.getLatestDialog()?.findViewById<T>(id) }
}
