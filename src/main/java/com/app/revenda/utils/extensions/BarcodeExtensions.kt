/*
 * Turns a string into a black-and-white barcode Bitmap with ZXing. The text is first checked for
 * any character above 0xFF to decide on a UTF-8 hint, then encoded into a BitMatrix, then copied
 * cell by cell into an ARGB_8888 bitmap.
 */
package com.app.revenda.utils.extensions

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import java.util.EnumMap

fun String.encodeAsBitmap(format: BarcodeFormat, img_width: Int, img_height: Int): Bitmap? {
    val BLACK = 0xFF000000.toInt()
    val WHITE = 0xFFFFFFFF.toInt()

    // A null encoding leaves hints null, so the writer falls back to its default character set.
    val encoding = guessAppropriateEncoding(this)
    val hints = if (encoding != null) {
        val e = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
        e[EncodeHintType.CHARACTER_SET] = encoding
        e
    } else null

    val writer = MultiFormatWriter()
    // Contents or sizes rejected by the writer end in null, so callers must handle a missing
    // bitmap.
    val result: BitMatrix = try {
        writer.encode(this, format, img_width, img_height, hints)
    } catch (e: IllegalArgumentException) { return null }

    val w = result.width
    val h = result.height
    val pixels = IntArray(w * h)
    for (y in 0 until h) {
        // Row-major layout puts pixel (x, y) at y * w + x, which matches the stride w passed to
        // setPixels.
        val offset = y * w
        for (x in 0 until w) { pixels[offset + x] = if (result.get(x, y)) BLACK else WHITE }
    }
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    return bitmap
}

fun guessAppropriateEncoding(contents: CharSequence): String? {
    // UTF-8 only when a character lies outside ISO-8859-1
    for (i in 0 until contents.length) if (contents[i].toInt() > 0xFF) return "UTF-8"
    return null
}
