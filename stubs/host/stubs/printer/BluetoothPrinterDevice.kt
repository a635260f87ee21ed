// Stand-in for a Bluetooth ESC/POS printer paired with the device, over Robolectric's Bluetooth adapter: it is
// a bonded device of the adapter, and once the app has opened an RFCOMM socket to it, reads what the app writes
// on the socket (ESC a alignment, GS v 0 raster strips, LF feed) and prints the strips fed out together as one
// image on its Paper.
package stubs.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.io.IOException
import kotlin.concurrent.thread

class BluetoothPrinterDevice(name: String, val address: String) {
    val paper = Paper("bluetooth")
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    init {
        shadowOf(device).setName(name)
    }

    /** Turns the device's Bluetooth on and pairs this printer with it. */
    fun pair() = apply {
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(true)
        adapter.setBondedDevices(setOf(device))
    }

    /** Starts reading what the app writes on its socket to this printer. */
    fun listen(socket: BluetoothSocket) = apply {
        val input = DataInputStream(shadowOf(socket).outputStreamSink)
        thread(isDaemon = true, name = "bluetooth printer $address") {
            val strips = mutableListOf<Bitmap>()
            try {
                while (true) {
                    when (input.readUnsignedByte()) {
                        0x1B -> input.skipBytes(2) // ESC a n: alignment
                        0x1D -> strips.add(raster(input))
                        0x0A -> if (strips.isNotEmpty()) {
                            paper.print(stack(strips))
                            strips.clear()
                        }
                    }
                }
            } catch (e: IOException) {
                // the socket was closed
            }
        }
    }

    /** GS v 0 m xL xH yL yH d1...dk: one bit a dot, most significant first. */
    private fun raster(input: DataInputStream): Bitmap {
        input.skipBytes(2) // 'v' '0'
        input.readUnsignedByte() // m: normal size
        val bytesPerRow = input.readUnsignedByte() or (input.readUnsignedByte() shl 8)
        val rows = input.readUnsignedByte() or (input.readUnsignedByte() shl 8)
        val data = ByteArray(bytesPerRow * rows).also { input.readFully(it) }
        val bitmap = Bitmap.createBitmap(bytesPerRow * 8, rows, Bitmap.Config.ARGB_8888)
        for (y in 0 until rows) for (x in 0 until bytesPerRow * 8) {
            val dot = data[y * bytesPerRow + x / 8].toInt() and (0x80 shr (x % 8)) != 0
            bitmap.setPixel(x, y, if (dot) Color.BLACK else Color.WHITE)
        }
        return bitmap
    }

    private fun stack(strips: List<Bitmap>): Bitmap {
        val image = Bitmap.createBitmap(strips.maxOf { it.width }, strips.sumOf { it.height }, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        canvas.drawColor(Color.WHITE)
        var top = 0f
        strips.forEach { canvas.drawBitmap(it, 0f, top, null); top += it.height }
        return image
    }
}
