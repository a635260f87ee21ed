/*
 * Turns an Android Bitmap into one ESC/POS raster command, header included, as a single byte array
 * that can be written to the printer as it stands.
 */
package com.app.revenda.printer.utils

import android.graphics.Bitmap
import android.graphics.Color

object BluetoothPrinterUtils {

    /**
     * ESC/POS raster image (GS v 0, normal size): one bit per pixel, eight pixels a byte, most
     * significant bit first; dark, non-transparent pixels are printed.
     */
    fun decodeBitmap(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        // Each row is padded to whole bytes: a width of 10 pixels needs (10 + 7) / 8 = 2 bytes,
        // and the last six bits of each row stay zero.
        val bytesPerRow = (width + 7) / 8
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val data = ByteArray(8 + bytesPerRow * height)
        data[0] = 0x1D
        data[1] = 0x76
        data[2] = 0x30
        data[3] = 0x00
        // The width in bytes and the height in dots are each stored low byte first, so a height of
        // 300 (0x12C) becomes 0x2C, 0x01.
        data[4] = (bytesPerRow and 0xFF).toByte()
        data[5] = ((bytesPerRow shr 8) and 0xFF).toByte()
        data[6] = (height and 0xFF).toByte()
        data[7] = ((height shr 8) and 0xFF).toByte()
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    val index = 8 + y * bytesPerRow + x / 8
                    // The leftmost pixel of a byte is its top bit. For x = 10 this sets 0x80 shr 2
                    // = 0x20 in the row's second byte.
                    data[index] = (data[index].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        return data
    }
}
