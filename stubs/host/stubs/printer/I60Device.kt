// Stand-in for the i60 POS's device service (com.smartdevice.aidl.IZKCService): raster images sent to it are
// printed on its Paper; raw data for a module is kept as a text naming the module and its size. The intent is
// the one i60Printer builds: package com.smartdevice.aidl, with the blank action the app's code gives it.
package stubs.printer

import android.graphics.Bitmap
import com.smartdevice.aidl.IZKCService
import stubs.device.DeviceServices

class I60Device : IZKCService.Stub() {
    val paper = Paper("i60")

    /** Installs the service on the device, for the intent i60Printer binds (its action is blank in the app). */
    fun install() = apply { DeviceServices.install("", "com.smartdevice.aidl", this) }

    override fun sendRAWData(module: String, data: ByteArray) {
        paper.print("$module: ${data.size} bytes")
    }

    override fun printRasterImage(bitmap: Bitmap) {
        paper.print(bitmap)
    }
}
