/*
 * Checks the app's printer drivers under Robolectric with native graphics against fake devices
 * from the stubs package. The tests cover the start-up fallback order, printing a sliced ticket on
 * each driver, failure without a bound service, line wrapping in TicketBuilder, and per-job
 * results when paper runs out. startWith resets the fake services and toasts, installs the given
 * devices, reruns the application start and idles twenty seconds so the fallback finishes; print
 * then waits for the driver's callback. unplug runs before and after each test to clear the
 * Bluetooth and Gertec state that outlives a test.
 */
package com.app.revenda.printer

import android.graphics.Bitmap
import android.os.Looper
import com.app.revenda.TicketBuilder
import com.app.revenda.printer.gertec.GertecPrinter
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.device.DeviceServices
import stubs.printer.ARDevice
import stubs.printer.BluetoothPrinterDevice
import stubs.printer.GertecDevice
import stubs.printer.I60Device
import stubs.printer.JicaiDevice
import stubs.printer.Paper
import stubs.printer.SunmiDevice
import stubs.printer.VerifoneDevice
import stubs.start.AppHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintersTest {

    /**
     * A getter, so each read sees the current application.
     */
    private val app get() = AppHost.app

    /** A ticket over 900 rows, so every driver prints it in slices. */
    private val ticket: Bitmap get() = TicketBuilder().apply { repeat(40) { text("BILHETE 4242-${it + 1}") } }.build()

    /** Installs [devices] and runs the app's start again, letting its printer fallback run to the end. */
    private fun startWith(vararg devices: () -> Unit): Printer {
        // Clears devices and toasts from the previous call so only [devices] are offered.
        DeviceServices.reset()
        ShadowToast.reset()
        devices.forEach { it() }
        app.onCreate()
        // Twenty seconds of main-looper time cover every fallback step and its timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        return app.defaultPrinter
    }

    /** Prints [image] and waits for the result the driver hands to its callback. */
    private fun print(printer: Printer, image: Bitmap): Boolean {
        // printImage must accept the job, returning true; the job's outcome arrives later through
        // the callback.
        var result: Boolean? = null
        assertTrue(printer.printImage(image) { result = it })
        return AppHost.await { result }
    }

    /**
     * Pairs and connects [device], then attaches it to the open socket so the bytes sent land on
     * its paper.
     */
    private fun connectBluetooth(device: BluetoothPrinterDevice) {
        var connected: Boolean? = null
        BluetoothPrinter.connectDevice(device.pair().device) { connected = it }
        assertTrue(AppHost.await { connected })
        device.listen(BluetoothPrinter.getMbtSocket()!!)
    }

    /**
     * Bluetooth connection state and the Gertec device are shared statics, reset around each test
     * so one test's connection doesn't leak into the next.
     */
    @Before
    @After
    fun unplug() {
        BluetoothPrinter.getMbtSocket()?.close()
        BluetoothPrinter.setBtConnected(false)
        BluetoothPrinter.setOutputStream(null)
        GertecPrinter.device = null
    }

    @Test
    fun fallsBackFromSunmiToJicaiToBluetoothThenTellsNoneWasFound() {
        // With Sunmi and Jicai both present, Sunmi is chosen.
        val sunmi = startWith({ SunmiDevice().install() }, { JicaiDevice().install() })
        assertTrue(sunmi is SunmiPrinter && sunmi.isConnected())

        val jicai = startWith({ JicaiDevice().install() })
        assertTrue(jicai is JicaiPrinter && jicai.isConnected())
        // A printer found means no toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        val none = startWith()
        // With no device, the app keeps an unconnected BluetoothPrinter and tells the user.
        assertTrue(none is BluetoothPrinter && !none.isConnected())
        assertEquals("Nenhuma impressora encontrada", ShadowToast.getTextOfLatestToast())

        // Connecting Bluetooth during the start keeps that connection as the default printer.
        val bluetooth = startWith({ connectBluetooth(BluetoothPrinterDevice("InnerPrinter", "00:11:22:33:44:55")) })
        assertTrue(bluetooth is BluetoothPrinter && bluetooth.isConnected())
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun eachDriverPrintsATicketOnItsDeviceAndReportsTheResult() {
        val drivers = listOf<Triple<String, () -> Paper, () -> Printer>>(
            Triple("Sunmi", { SunmiDevice().install().paper }, { SunmiPrinter(app) }),
            Triple("Jicai", { JicaiDevice().install().paper }, { JicaiPrinter(app) }),
            Triple("AR", { ARDevice().install().paper }, { ARPrinter(app) }),
            Triple("Verifone", { VerifoneDevice().install().paper }, { VerifonePrinter(app) }),
            Triple("Gertec", { GertecDevice().install().paper }, { GertecImpPrinter(app) }),
            Triple("i60", { I60Device().install().paper }, { i60Printer(app) }),
        )
        // Each driver runs against its own fake device's paper.
        for ((name, device, driver) in drivers) {
            val paper = device()
            val printer = driver()
            // Binding is asynchronous; printing waits until the driver reports connected.
            AppHost.await { printer.isConnected().takeIf { it } }
            val image = ticket
            assertTrue(name, print(printer, image))
            // The slices' heights add up to the whole ticket, so no rows are lost or repeated.
            assertEquals(name, image.height, paper.images.sumOf { it.height })
            assertTrue(name, paper.images.all { it.width == image.width } && paper.files.all { it.length() > 0 })
            assertTrue(name, paper.texts.size <= 1) // fed once, after the whole ticket
            // Releases the driver before the next one binds.
            printer.onDestroy()
        }

        val device = BluetoothPrinterDevice("InnerPrinter", "00:11:22:33:44:55")
        connectBluetooth(device)
        val image = ticket
        assertTrue(print(BluetoothPrinter(), image))
        // Over Bluetooth, the device receives the ticket as one image of the full height.
        assertEquals(image.height, AppHost.await { device.paper.images.firstOrNull() }.height)

        var reconnected: Boolean? = null
        // connectDevice without a device succeeds again after an earlier connection.
        BluetoothPrinter.connectDevice { reconnected = it }
        assertTrue(AppHost.await { reconnected })
    }

    @Test
    fun aDriverWhoseServiceIsNotBoundReportsFailure() {
        // No fake services are installed, so no driver is bound.
        DeviceServices.reset()
        for (printer in listOf(SunmiPrinter(app), JicaiPrinter(app), ARPrinter(app), VerifonePrinter(app), i60Printer(app), BluetoothPrinter())) {
            var result: Boolean? = null
            // With no service, printImage returns false and calls the callback with false before
            // it returns, so no wait is needed.
            assertFalse(printer.javaClass.simpleName, printer.printImage(ticket) { result = it })
            assertEquals(printer.javaClass.simpleName, false, result)
        }
    }

    @Test
    fun aShortTextPastTheLineWidthGoesOnTheNextLine() {
        val label = "Revendedor Nº 4242, realizou um pagamento de prêmio ao Terminal:"
        val alone = TicketBuilder().text(label, dropLine = false).build()
        // The label fills most of the line, so 4243 does not fit after it and goes on a new line,
        // making the ticket taller.
        assertTrue(TicketBuilder().text(label, dropLine = false).text("4243").build().height > alone.height)
    }

    @Test
    fun aFailedJobReportsFalseAndTheNextJobIsJudgedOnItsOwn() {
        val sunmi = SunmiDevice().install()
        val jicai = JicaiDevice().install()
        val ar = ARDevice().install()
        val verifone = VerifoneDevice().install()
        val drivers = listOf(
            SunmiPrinter(app) to { out: Boolean -> sunmi.paperOut = out },
            JicaiPrinter(app) to { out: Boolean -> jicai.paperOut = out },
            ARPrinter(app) to { out: Boolean -> ar.paperOut = out },
            VerifonePrinter(app) to { out: Boolean -> verifone.paperOut = out },
        )
        // Lets the drivers bind before printing.
        shadowOf(Looper.getMainLooper()).idle()
        for ((printer, paperOut) in drivers) {
            // Out of paper, the job must report false.
            paperOut(true)
            assertEquals(printer.javaClass.simpleName, false, print(printer, ticket))
            paperOut(false)
            // The next job succeeds, so the earlier failure does not carry over.
            assertEquals(printer.javaClass.simpleName, true, print(printer, ticket))
        }
    }
}
