/*
 * Drives the results screen against a StandInServer under Robolectric. The first test opens and
 * prints the results for one lottery and for all, checks that a repeated request is answered from
 * the saved cache, and then picks yesterday in the date picker. The second test checks that a
 * reply reaching a screen already left opens no dialog, and that a very tall ticket is scaled to
 * fit. Both tests build the main screen with StoredTickets.mainScreen and push ResultadosFragment.
 * They then wait on AppHost.await for views, dialogs and server events before asserting, because
 * the fragment's requests and dialogs arrive asynchronously.
 */
package com.app.revenda

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.app.revenda.StoredTickets.mainScreen
import com.app.revenda.StoredTickets.sunmi
import com.app.revenda.data.database.CacheType
import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.Linha
import com.app.revenda.ui.resultados.ResultadosDialogFragment
import com.app.revenda.ui.resultados.ResultadosFragment
import com.app.revenda.utils.CacheHelper
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.fromJSON
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer
import stubs.start.AppHost
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ResultadosTest {

    @Test
    fun showsAndPrintsTheResultsOfOneLotteryAndOfAllThenUsesTheCachedCopy() {
        StandInServer().start().use { server ->
            val printer = sunmi()
            val main = mainScreen(server)
            val fragment = ResultadosFragment.startInstance.also { main.pushFragment(it) }
            val list = AppHost.await { fragment.view }.findViewById<LinearLayout>(R.id.ll_listagem)
            // Reads the list again on each call, so after the date changes it sees the rebuilt
            // buttons rather than the first ones.
            fun buttons() = (0 until list.childCount).map { list.getChildAt(it).findViewById<Button>(R.id.btn_item) }
            // Today only the early lottery's betting time has passed.
            val labels = buttons()
            // The first button, Todas, asks for all lotteries, so labels[0] means all and
            // labels[1] the single early lottery.
            assertEquals(listOf("Todas", "L1-Madrugada"), labels.map { it.text.toString() })

            // Taps a lottery button and returns the text lines of the results dialog it opens,
            // after printing and closing that dialog.
            fun result(button: Button): List<String> {
                // The count before the tap lets the wait below accept only a dialog shown after a
                // new result request reached the server, not one left from an earlier call.
                val requests = server.events.count { it == "result" }
                button.performClick()
                val dialog = AppHost.await {
                    (main.supportFragmentManager.findFragmentByTag("activity") as? ResultadosDialogFragment)
                        ?.takeIf { server.events.count { it == "result" } > requests && it.view != null }
                }
                // Blank lines have no text and are dropped, so the list holds only printed words.
                val lines = (dialog.arguments!!.getSerializable("resposta") as Impressao).lines!!.mapNotNull { it.text }
                dialog.view!!.findViewById<View>(R.id.bt_print).performClick()
                dialog.view!!.findViewById<View>(R.id.bt_close).performClick()
                // Waiting until the tagged fragment is gone keeps the next call from finding this
                // dialog again.
                AppHost.await { main.supportFragmentManager.findFragmentByTag("activity") == null }
                return lines
            }

            val one = result(labels[1])
            assertTrue(one.containsAll(listOf("L1-Madrugada", "1º PRÊMIO: 4821", "5º PRÊMIO: 1206")))
            // The single-lottery result must not carry another lottery's draw.
            assertTrue("L2-Tarde" !in one)
            val all = result(labels[0])
            assertTrue(all.containsAll(listOf("L1-Madrugada", "L2-Tarde", "L3-Noite", "S4-Dezenas", "1º PRÊMIO: 1234")))
            // Each of the two prints so far leaves one image on the Sunmi paper.
            assertEquals(2, printer.paper.images.size)

            // What was saved is read back with its crc, which goes with the next request; the
            // stand-in then sends no new data and the saved copy is shown.
            val cached = CacheHelper.getCacheData(CacheType.RESULTADOS, Date(), 1)!!
            assertEquals(one, cached.data.fromJSON(Impressao::class.java)!!.lines!!.mapNotNull { it.text })
            // A third request for the same lottery yields exactly the lines first shown, now taken
            // from the saved copy.
            assertEquals(one, result(labels[1]))

            // Another day from the date picker: all of yesterday's lotteries were drawn.
            fragment.view!!.findViewById<View>(R.id.ed_loteria_data).performClick()
            // The date picker is a framework fragment, so its pending transaction must run before
            // findFragmentByTag can see it.
            main.fragmentManager.executePendingTransactions()
            val picker = main.fragmentManager.findFragmentByTag("JogoPadraoFragment") as DatePickerDialog
            val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
            // Calendar months are zero-based, as DatePickerDialog expects; selecting the day alone
            // changes nothing until the listener is notified below.
            picker.onDayOfMonthSelected(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
            picker.notifyOnDateListener()
            assertEquals(listOf("Todas", "L1-Madrugada", "L2-Tarde", "L3-Noite", "S4-Dezenas"), buttons().map { it.text.toString() })
            // buttons()[2] is L2-Tarde in the rebuilt list, and the DATA line is written in
            // dd/MM/yyyy, as asString formats it here.
            assertTrue(result(buttons()[2]).containsAll(listOf("DATA: ${yesterday.time.asString("dd/MM/yyyy")}", "L2-Tarde", "1º PRÊMIO: 7412")))
        }
    }

    /**
     * Native graphics give real pixels, so the scaled ticket's contents can be read back below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aResultForALeftScreenOpensNoDialogAndATallOneIsShownWhole() {
        StandInServer().start().use { server ->
            val main = mainScreen(server)
            // Null while no results dialog is attached under the tag "activity".
            fun dialog() = main.supportFragmentManager.findFragmentByTag("activity") as? ResultadosDialogFragment
            // The screen is left before the reply: the reply is saved but opens no dialog.
            val fragment = ResultadosFragment.startInstance.also { main.pushFragment(it) }
            // Taps the first item, Todas, and then pops the fragment at once, before the reply can
            // arrive.
            AppHost.await { fragment.view }.findViewById<LinearLayout>(R.id.ll_listagem).getChildAt(0).findViewById<View>(R.id.btn_item).performClick()
            main.supportFragmentManager.popBackStackImmediate()
            // The cache entry for today under 0 shows that the reply arrived and was saved even
            // though its screen is gone.
            AppHost.await { CacheHelper.getCacheData(CacheType.RESULTADOS, Date(), 0) }
            // One more pass runs any work the reply queued, so a dialog it opened would be
            // attached by now.
            AppHost.await { true }
            assertEquals(null, dialog())

            // A ticket taller than 2048 pixels is scaled into them: its last line still shows.
            ResultadosDialogFragment.Builder(main, Impressao(listOf(Linha(null, null, "\n".repeat(150) + "FIM", "bold", 40f, null, null, null, null)))).show()
            // A ticket of 150 empty lines and FIM in bold at size 40 is far taller than 2048
            // pixels, and this is the bitmap the dialog shows.
            val shown = (AppHost.await { dialog()?.view }.findViewById<ImageView>(R.id.iv_bilhete).drawable as BitmapDrawable).bitmap
            // Exactly 2048 means the image was shrunk to the limit rather than cropped or left at
            // full height.
            assertEquals(2048, shown.height)
            // Finding a non-white pixel in the bottom quarter shows FIM was drawn inside the
            // scaled image, not cut off.
            assertTrue((shown.height * 3 / 4 until shown.height).any { y -> (0 until shown.width).any { shown.getPixel(it, y) != Color.WHITE } })
        }
    }
}
