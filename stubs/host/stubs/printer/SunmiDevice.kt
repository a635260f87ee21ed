// Stand-in for the Sunmi POS's built-in printer service (woyou.aidlservice.jiuiv5.IWoyouService): prints on its
// Paper and reports each call's result to the caller's callback, as the service does. Out of paper, every call
// reports failure.
package stubs.printer

import android.graphics.Bitmap
import stubs.device.DeviceServices
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

class SunmiDevice : IWoyouService.Stub() {
    val paper = Paper("sunmi")
    var paperOut = false

    /** Installs the service on the device, for the intent SunmiPrinter binds. */
    fun install() = apply { DeviceServices.install("woyou.aidlservice.jiuiv5.IWoyouService", "woyou.aidlservice.jiuiv5", this) }

    override fun setAlignment(alignment: Int, callback: ICallback?) {
        callback?.onRunResult(!paperOut)
    }

    override fun printBitmap(bitmap: Bitmap, callback: ICallback?) {
        if (!paperOut) paper.print(bitmap)
        callback?.onRunResult(!paperOut)
    }

    override fun printText(text: String, callback: ICallback?) {
        if (!paperOut) paper.print(text)
        callback?.onRunResult(!paperOut)
    }

    override fun lineWrap(n: Int, callback: ICallback?) {
        if (!paperOut) paper.print("\n".repeat(n))
        callback?.onRunResult(!paperOut)
    }
}
