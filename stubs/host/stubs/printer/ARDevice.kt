// Stand-in for the AR POS's printer service (com.prints.printerservice.IPrinterService): prints each bitmap on its
// Paper and tells the caller's callback when done (onComplete) or why not (onException). Out of paper, every print
// ends in onException.
package stubs.printer

import android.graphics.Bitmap
import com.prints.printerservice.IPrinterCallback
import com.prints.printerservice.IPrinterService
import stubs.device.DeviceServices

class ARDevice : IPrinterService.Stub() {
    val paper = Paper("ar")
    var paperOut = false

    /** Installs the service on the device, for the intent ARPrinter binds. */
    fun install() = apply { DeviceServices.install("com.prints.printerservice.IPrinterService", "com.prints.printerservice", this) }

    override fun printerInit(callback: IPrinterCallback?) {
        callback?.onComplete()
    }

    override fun printBitmap(bitmap: Bitmap, callback: IPrinterCallback?) {
        if (paperOut) {
            callback?.onException(PAPER_OUT, "out of paper")
            return
        }
        paper.print(bitmap)
        callback?.onLength(1, 1)
        callback?.onComplete()
    }

    companion object {
        const val PAPER_OUT = 1
    }
}
