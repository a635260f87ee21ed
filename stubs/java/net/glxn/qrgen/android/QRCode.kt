// Stand-in for QRGen's android QRCode builder (net.glxn.qrgen.android); encodes with zxing.
package net.glxn.qrgen.android

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.journeyapps.barcodescanner.BarcodeEncoder

/**
 * Builds a black-on-white QR code image of a text: `QRCode.from(text).withSize(w, h).bitmap()`.
 */
class QRCode private constructor(private val text: String) {

    private var width = 125
    private var height = 125
    private var errorCorrection: ErrorCorrectionLevel? = null

    fun withSize(width: Int, height: Int): QRCode {
        this.width = width
        this.height = height
        return this
    }

    fun withErrorCorrection(level: ErrorCorrectionLevel): QRCode {
        errorCorrection = level
        return this
    }

    /**
     * Encodes the text; zxing's WriterException (e.g. text too long) reaches the caller.
     */
    fun bitmap(): Bitmap {
        val hints = mutableMapOf<EncodeHintType, Any>()
        errorCorrection?.let { hints[EncodeHintType.ERROR_CORRECTION] = it }
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        return BarcodeEncoder().createBitmap(matrix)
    }

    companion object {
        @JvmStatic
        fun from(text: String): QRCode = QRCode(text)
    }
}
