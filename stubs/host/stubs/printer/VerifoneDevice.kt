// Stand-in for the Verifone POS's device service (com.galvoro.smartpos.deviceservice.aidl.IDeviceService) and
// its printer (IPrinter): images (JPEG bytes) and line feeds are queued, and startPrint prints them on its Paper
// and tells the listener onFinish, or onError when out of paper (status 1).
package stubs.printer

import android.graphics.BitmapFactory
import android.os.Bundle
import com.galvoro.smartpos.deviceservice.aidl.IDeviceService
import com.galvoro.smartpos.deviceservice.aidl.IPrinter
import com.galvoro.smartpos.deviceservice.aidl.PrinterListener
import stubs.device.DeviceServices

class VerifoneDevice : IDeviceService.Stub() {
    val paper = Paper("verifone")
    var paperOut = false
    private val queue = mutableListOf<() -> Unit>()

    /** Installs the service on the device, for the intent VerifonePrinter binds. */
    fun install() = apply { DeviceServices.install("com.galvoro.smartpos.device_service", "com.galvoro.smartpos.deviceservice", this) }

    private val printer = object : IPrinter.Stub() {
        override fun getStatus(): Int = if (paperOut) PAPER_OUT else 0

        override fun addImage(format: Bundle, image: ByteArray) {
            val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
            queue.add { paper.print(bitmap) }
        }

        override fun feedLine(lines: Int) {
            queue.add { paper.print("\n".repeat(lines)) }
        }

        override fun startPrint(listener: PrinterListener?) {
            if (paperOut) {
                queue.clear()
                listener?.onError(PAPER_OUT)
                return
            }
            queue.forEach { it() }
            queue.clear()
            listener?.onFinish()
        }
    }

    override fun getPrinter(): IPrinter = printer

    companion object {
        const val PAPER_OUT = 1
    }
}
