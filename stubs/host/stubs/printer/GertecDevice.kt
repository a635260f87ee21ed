// Stand-in for the Gertec POS's printer hardware: set as the device of the Gertec library stand-in
// (GertecPrinter.device), it prints what the library sends on its Paper.
package stubs.printer

import com.app.revenda.printer.gertec.GertecPrinter

class GertecDevice {
    val paper = Paper("gertec")

    /** Plugs the printer into the device, where GertecPrinter finds it. */
    fun install() = apply { GertecPrinter.device = paper::print }
}
