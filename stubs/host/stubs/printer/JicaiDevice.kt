// Stand-in for the Jicai POS's built-in printer service (com.iposprinter.iposprinterservice.IPosPrinterService):
// bitmaps are buffered and printed on its Paper when the print is performed; each call's result goes to the
// caller's callback. Out of paper, its status is 1 and every call reports failure.
package stubs.printer

import android.graphics.Bitmap
import com.iposprinter.iposprinterservice.IPosPrinterCallback
import com.iposprinter.iposprinterservice.IPosPrinterService
import stubs.device.DeviceServices

class JicaiDevice : IPosPrinterService.Stub() {
    val paper = Paper("jicai")
    var paperOut = false
    private val buffer = mutableListOf<Bitmap>()

    /** Installs the service on the device, for the intent JicaiPrinter binds. */
    fun install() = apply {
        DeviceServices.install("com.iposprinter.iposprinterservice.IPosPrintService", "com.iposprinter.iposprinterservice", this)
    }

    override fun getPrinterStatus(): Int = if (paperOut) 1 else 0

    override fun printerInit(callback: IPosPrinterCallback?) {
        buffer.clear()
        callback?.onRunResult(true)
    }

    override fun setPrinterPrintAlignment(alignment: Int, callback: IPosPrinterCallback?) {
        callback?.onRunResult(!paperOut)
    }

    override fun printBitmap(alignment: Int, bitmapSize: Int, bitmap: Bitmap, callback: IPosPrinterCallback?) {
        if (!paperOut) buffer.add(bitmap)
        callback?.onRunResult(!paperOut)
    }

    override fun printerPerformPrint(feedLines: Int, callback: IPosPrinterCallback?) {
        if (!paperOut) buffer.forEach(paper::print)
        buffer.clear()
        callback?.onRunResult(!paperOut)
    }
}
