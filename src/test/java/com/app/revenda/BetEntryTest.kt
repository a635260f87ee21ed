/*
 * Drives bet entry through MainActivity by tapping visible views found by their text or id, after
 * signing the terminal in against a StandInServer, then checks the cart in apostaUnica. Every tap
 * is followed by settle, which lets awaited work run and advances the main looper by 500 ms before
 * the next lookup. Tests that reshape the server's products do so before loggedIn builds the
 * activity. find searches only views that are shown, so text on a hidden screen is never tapped.
 */
package com.app.revenda

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.data.models.NavigationItem
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.TextViewUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer
import stubs.start.AppHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BetEntryTest {

    @Test
    fun keypadBetOnTwoLotteriesReachesTheCart() {
        StandInServer().start().use { server ->
            val main = loggedIn(server)
            // Two lotteries are selected before going on, so each one gets its own ticket holding
            // the same guesses.
            main.tap("JOGAR"); main.tap("L2-Tarde"); main.tap("L3-Noite"); main.tap("JOGAR")
            // MILHAR and CENTENA are both chosen. The first prize step is for MILHAR, and CENTENA
            // waits its turn.
            main.tap("MILHAR"); main.tap("CENTENA"); main.tap("JOGAR"); main.tap("1º Premio"); main.tap("JOGAR")
            "12345678".forEach { main.key(it) }           // two guesses, each added at its fourth digit
            main.tapId(R.id.bt_add_palpite)                // empty input: on to the stake
            // A stake of 2 for the MILHAR guesses.
            main.key('2'); main.tapId(R.id.bt_add_palpite)
            main.tap("1º Premio"); main.tap("JOGAR")      // back on the prizes, now of the queued CENTENA
            "321".forEach { main.key(it) }
            // CENTENA guess 321 at a stake of 5.
            main.tapId(R.id.bt_add_palpite); main.key('5'); main.tapId(R.id.bt_add_palpite)

            val cart = main.apostaUnica
            assertEquals(listOf("L2-Tarde", "L3-Noite"), cart.bilhetes.map { it.dsLoteria })
            cart.bilhetes.forEach { b ->
                assertEquals(listOf(listOf("1234", "5678"), listOf("321")), b.palpites.map { it.numeros })
                assertEquals(listOf("M", "C"), b.palpites.map { it.idModalidade })
                assertEquals(listOf(1), b.palpites[0].premios.map { it.premio })
                // Per ticket: 1234 and 5678 at 2 each, plus 321 at 5, gives 9.0.
                assertEquals(9.0, b.valorTotal, 0.0)
            }
            // Two tickets of 9.0 give 18.0.
            assertEquals(18.0, cart.valorTotal, 0.0)
            // The cart badge counts tickets, one per lottery, not guesses.
            assertEquals("2", main.findViewById<TextView>(R.id.bt_shop_cart).text.toString())
        }
    }

    @Test
    fun gridBetReachesTheCartWithItsPrize() {
        StandInServer().start().use { server ->
            val main = loggedIn(server)
            main.tap("JOGAR"); main.tap("S4-Dezenas"); main.tap("JOGAR"); main.tap("SORTE 60"); main.tap("JOGAR")
            listOf("28", "05", "12", "23", "17", "09").forEach { main.tap(it) }   // 6: the first prognostic count
            // bt_pagar_aposta moves from the grid to the stake keypad, where 3 is entered.
            main.tapId(R.id.bt_pagar_aposta); main.key('3'); main.tapId(R.id.bt_add_palpite)

            val palpite = main.apostaUnica.bilhetes.single().palpites.single()
            assertEquals("S4-Dezenas", main.apostaUnica.bilhetes.single().dsLoteria)
            // The numbers are stored sorted, with their leading zeros, and joined by hyphens.
            assertEquals(listOf("05-09-12-17-23-28"), palpite.numeros)
            assertEquals(listOf(1), palpite.premios.map { it.premio })
            assertEquals(3.0, palpite.valorTotal, 0.0)
        }
    }

    @Test
    fun keypadAndGridAddTheirGuessAfterADrawerScreenAndBack() {
        StandInServer().start().use { server ->
            val main = loggedIn(server)
            // A trip to the statement screen and back comes between choosing the keypad and typing
            // the guess.
            main.milharKeypad(); main.drawerScreenAndBack(NavigationItem.EXTRATO)
            "1234".forEach { main.key(it) }; main.tapId(R.id.bt_add_palpite); main.key('2'); main.tapId(R.id.bt_add_palpite)
            assertEquals("Palpite adicionado!", ShadowToast.getTextOfLatestToast())

            main.findViewById<View>(R.id.imageViewLogo).performClick(); settle()
            main.tap("JOGAR"); main.tap("S4-Dezenas"); main.tap("JOGAR"); main.tap("CINCO DE 30"); main.tap("JOGAR")
            // The same detour, through the results screen, on the grid.
            main.drawerScreenAndBack(NavigationItem.RESULTADOS)
            listOf("03", "11", "27", "19", "08").forEach { main.tap(it) }
            main.tapId(R.id.bt_pagar_aposta); main.key('3'); main.tapId(R.id.bt_add_palpite)
            // One ticket per lottery, each with its one guess, the grid's numbers again sorted.
            assertEquals(listOf(listOf("1234"), listOf("03-08-11-19-27")), main.apostaUnica.bilhetes.map { it.palpites.single().numeros })
        }
    }

    @Test
    fun wrongLengthGuessAndValueOverTheLimitAreRefused() {
        StandInServer().start().use { server ->
            val main = loggedIn(server)
            main.milharKeypad()
            // Two digits are too short for MILHAR.
            main.key('1'); main.key('2'); main.tapId(R.id.bt_add_palpite)
            assertTrue(alertText(), alertText().contains("Tamanho do palpite está errado"))

            // Two backspaces clear the refused guess.
            main.tapId(R.id.bt_backspace); main.tapId(R.id.bt_backspace)
            "1234".forEach { main.key(it) }
            // A stake of 600 is above the modality's limit of 500.0.
            main.tapId(R.id.bt_add_palpite); "600".forEach { main.key(it) }; main.tapId(R.id.bt_add_palpite)
            assertTrue(alertText(), alertText().contains("Valor máximo permitido para essa modalidade é 500.0"))
            // Neither refused entry reached the cart.
            assertEquals(0, main.apostaUnica.getSize())
        }
    }

    @Test
    fun aGuessTextIsBrokenAtTheWidthWithNoBreakAndKeepsTheSignsAtItsEnd() {
        // With no '.' in the text, it is cut every 4 characters.
        assertEquals("1234\n5678\n90", TextViewUtils.wrapString("1234567890", 4, '.'))
        // At width 6 the break falls at the space, and "(5)!" stays whole on the second line.
        assertEquals("12 34\n(5)!", TextViewUtils.wrapString("12 34 (5)!", 6, ' '))
    }

    @Test
    fun unselectedLotteryIsNotTheOneItsModalitiesAreListedFor() {
        StandInServer().start().use { server ->
            val main = loggedIn(server)
            // Tapping L3-Noite twice deselects it, so the modality list is for L2-Tarde alone.
            main.tap("JOGAR"); main.tap("L2-Tarde"); main.tap("L3-Noite"); main.tap("L3-Noite"); main.tap("JOGAR")
            assertEquals("L2-Tarde", main.screen()!!.findViewById<TextView>(R.id.tv_ordenacao).text.toString())
        }
    }

    @Test
    fun lotteryWithOneModalityPlaysItOnceAndOneWithNoneStaysOnTheList() {
        StandInServer().start().use { server ->
            val (numeros, sorte, cinco) = server.produtos()
            sorte["MODAL"] = listOf<Any>()                                            // S4-Dezenas offers no modality
            cinco["TP_TEC"] = 1; cinco["MODAL"] = listOf((numeros["MODAL"] as List<*>)[2])   // L5-Extra offers DEZENA alone
            // Map plus Map builds a new map, so the third lottery of the first product is copied
            // with id 5 and name L5-Extra, and the original entry is untouched.
            cinco["LOT"] = listOf((numeros["LOT"] as List<*>)[2] as Map<*, *> + mapOf("ID_LOT" to 5, "DS_LOT" to "L5-Extra"))
            val main = loggedIn(server)
            main.tap("JOGAR"); main.tap("L5-Extra"); main.tap("JOGAR")            // straight to the keypad
            main.tapId(R.id.bt_voltar); main.tap("JOGAR")                         // back to the lotteries, and on again
            // DEZENA takes two digits, here 12, at a stake of 2.
            main.key('1'); main.key('2'); main.tapId(R.id.bt_add_palpite); main.key('2'); main.tapId(R.id.bt_add_palpite)
            assertEquals(listOf("12"), main.apostaUnica.bilhetes.single().palpites.single().numeros)
            assertTrue(main.supportFragmentManager.findFragmentById(R.id.content) is JogoListagensFragment)   // not the same game again

            // L5-Extra is deselected and S4-Dezenas, which now has no modality, is selected.
            main.tap("L5-Extra"); main.tap("S4-Dezenas"); main.tap("JOGAR")
            assertTrue(main.supportFragmentManager.findFragmentById(R.id.content) is JogoListagensFragment)
            assertTrue(main.screen()?.let { find(it, "S4-Dezenas") } != null)     // nothing to play there: the lotteries again
        }
    }

    @Test
    fun editOverTheLimitIsRefusedAndKeepsTheBet() {
        StandInServer().start().use { server ->
            val main = loggedIn(server)
            main.milharKeypad()
            "1234".forEach { main.key(it) }; main.tapId(R.id.bt_add_palpite); main.key('2'); main.tapId(R.id.bt_add_palpite)
            main.openCart(); main.tapId(R.id.ll_itemBilhete)                     // the keypad, at its stake "2.0"
            // Three backspaces clear the stake "2.0" before 600 is typed.
            repeat(3) { main.tapId(R.id.bt_backspace) }; "600".forEach { main.key(it) }; main.tapId(R.id.bt_add_palpite)
            assertTrue(alertText(), alertText().contains("Valor máximo permitido para essa modalidade é 500.0"))
            val palpite = main.apostaUnica.bilhetes.single().palpites.single()
            assertEquals(listOf("1234"), palpite.numeros)
            // The refused edit leaves both the guess and its stake of 2.0 as they were.
            assertEquals(2.0, palpite.valorTotal, 0.0)
        }
    }

    @Test
    fun gridLongerThanTheScreenSelectsTheNumbersTappedAndKeepsThemForAnEdit() {
        StandInServer().start().use { server ->
            @Suppress("UNCHECKED_CAST")
            ((server.produtos()[1]["MODAL"] as List<*>)[0] as MutableMap<String, Any?>)["QT_RANGE_MAX"] = 100   // SORTE 60 up to 100
            val main = loggedIn(server)
            main.tap("JOGAR"); main.tap("S4-Dezenas"); main.tap("JOGAR"); main.tap("SORTE 60"); main.tap("JOGAR")
            // The grid scrolls to position 99, where 100 is, because find only taps cells that are
            // shown.
            main.screen()!!.findViewById<GridView>(R.id.grid_palpite).setSelection(99); settle()
            listOf("100", "99", "98", "97", "96", "95").forEach { main.tap(it) }
            main.tapId(R.id.bt_pagar_aposta); main.key('3'); main.tapId(R.id.bt_add_palpite)
            // The sort is by text, so "100" comes before "95".
            assertEquals(listOf("100-95-96-97-98-99"), main.apostaUnica.bilhetes.single().palpites.single().numeros)

            main.openCart(); main.tapId(R.id.ll_itemBilhete)                     // the grid, with the guess selected
            // The edit replaces the stake with 4 and keeps the same numbers.
            main.tapId(R.id.bt_pagar_aposta); main.key('4'); main.tapId(R.id.bt_add_palpite)
            val palpite = main.apostaUnica.bilhetes.single().palpites.single()
            assertEquals(listOf("100-95-96-97-98-99"), palpite.numeros)
            assertEquals(4.0, palpite.valorTotal, 0.0)
        }
    }

    /** The products the stand-in offers, to configure it otherwise for one test. */
    @Suppress("UNCHECKED_CAST")
    private fun StandInServer.produtos() = startupInfo()["PROD"] as List<MutableMap<String, Any?>>

    /** L2-Tarde's MILHAR keypad, for the 1st prize. */
    private fun MainActivity.milharKeypad() {
        // Opens the lotteries, chooses L2-Tarde, then MILHAR and its first prize, ending on the
        // digit keypad.
        tap("JOGAR"); tap("L2-Tarde"); tap("JOGAR")
        tap("MILHAR"); tap("JOGAR"); tap("1º Premio"); tap("JOGAR")
    }

    /** The drawer's [item], then Back onto the screen it replaced. */
    private fun MainActivity.drawerScreenAndBack(item: Int) {
        val drawer = findViewById<ListView>(R.id.left_drawer)
        // The search starts at position 1, so the first drawer entry is never matched. Every later
        // entry is cast to ItemMenu with as, which throws for any other type.
        drawer.performItemClick(null, (1 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as ItemMenu).id == item }, 0); settle()
        // Back returns to the screen the drawer replaced, and settle lets it come back.
        onBackPressed(); settle()
    }

    private fun MainActivity.openCart() {
        findViewById<View>(R.id.bt_shop_cart).performClick()
        settle()
    }

    private fun loggedIn(server: StandInServer): MainActivity {
        // AppHost.pointAt directs the app to this server and returns the application.
        val app = AppHost.pointAt(server)
        // Throws NullPointerException if no startup data is stored; its terminal data becomes the
        // signed-in terminal.
        AuthHelper.setAuth(app, StartupDataHelper.getStartupData()!!.terminalData)
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The screen on top: the fragment last placed in the content frame (one leaving stays there while it animates). */
    private fun MainActivity.screen(): View? = supportFragmentManager.findFragmentById(R.id.content)?.view

    private fun MainActivity.tap(text: String) {
        // Waits until a shown view with exactly this text exists, then clicks it.
        AppHost.await { screen()?.let { find(it, text) } }.performClick()
        settle()
    }

    private fun MainActivity.tapId(id: Int) {
        // There is no wait here, so the id must already be on the screen on top.
        screen()!!.findViewById<View>(id).performClick()
        settle()
    }

    private fun settle() {
        AppHost.await { true }
        // After the await, the main looper is advanced by 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /**
     * Digit buttons are found by the name "btn_" plus the character. getIdentifier returns 0 for a
     * name that does not exist, and then the tap fails.
     */
    private fun MainActivity.key(digit: Char) =
        tapId(resources.getIdentifier("btn_$digit", "id", packageName))

    private fun find(view: View, text: String): View? = when {
        // A hidden view is skipped together with all of its children.
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        // Depth first: the first match in child order is returned.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Reads the latest dialog whether or not it is still showing, with its texts joined by line
     * breaks.
     */
    private fun alertText(): String = AppHost.texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString("\n")
}
