/*
 * Prints bitmaps through a wrapped printer service that the secondary constructor creates with a
 * default ConfigPrint. Connection state comes from polling the service's status text. Printing
 * sends the bitmap whole or in strips of up to 700 rows, each followed by an output call. Both
 * print methods run on the caller's thread and report the outcome to the callback and as the
 * return value. After onDestroy the service is null, so printing sends nothing yet still reports
 * true unless the bitmap handling throws.
 */
package com.app.revenda.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log

import com.app.revenda.printer.gertec.ConfigPrint
import com.app.revenda.printer.gertec.GertecPrinter
import com.iposprinter.iposprinterservice.IPosPrinterCallback

class GertecImpPrinter() : Printer {

    val TAG = "GertecPrinter"
    private var config: ConfigPrint? = null
    private var mIPosPrinterService: GertecPrinter? = null
    private var printerStatus: Int = 0
    private var isConnected: Boolean = false

    /**
     * The primary no-argument constructor leaves the service null, so status reads as 1 and prints
     * send nothing.
     */
    constructor(context: Context, callback: IPosPrinterCallback? = null) : this() {
        val configPrint = ConfigPrint()
        mIPosPrinterService = GertecPrinter(context)
        mIPosPrinterService?.setConfigImpressao(configPrint)
    }

    fun getPrinterStatus(): Int {
        try {
            // Any status text other than exactly "IMPRESSORA OK" maps to 1, and a null service
            // does too. If an exception is thrown, the previous printerStatus is returned
            // unchanged.
            printerStatus = if (mIPosPrinterService?.statusImpressora.equals("IMPRESSORA OK")) 0 else 1
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return printerStatus
    }

    override fun isConnected(): Boolean {
        return getPrinterStatus() == 0
    }

    override fun onDestroy() {
        mIPosPrinterService = null
    }

    override fun printImage(
        image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?
    ): Boolean {
        var result = true

        try {
            // Draws the bitmap onto itself at the origin. Canvas needs a mutable bitmap, so an
            // immutable one throws and the print reports false.
            Canvas(image).drawBitmap(image, 0.0f, 0.0f, null)
            if (image.height > 700) {
                // Print the image in strips of at most 700 rows
                for (i in 0..(image.height - 1) / 700) {
                    val x: Int = 0
                    val y = 700 * i
                    // For example, 1500 rows gives i = 0..2 (1499 / 700 = 2), with strips at y =
                    // 0, 700 and 1400 of heights 700, 700 and 100.
                    val height = if (image.height - y >= 700) 700 else image.height - y
                    val width = image.width
                    image.let { Bitmap.createBitmap(it, x, y, width, height) }
                        .let { mIPosPrinterService?.imprimeImagem(it) }
                    mIPosPrinterService?.ImpressoraOutput()
                }
            } else {
                mIPosPrinterService?.imprimeImagem(image)
                mIPosPrinterService?.ImpressoraOutput()
            }
        } catch (e: Exception) {
            // A failure partway through the loop leaves earlier strips already sent.
            result = false
            Log.d(TAG, e.message.toString())
        } finally {
            onPrinterResult?.invoke(result)
            return result
        }
    }

    /**
     * Same steps as printImage, still on the caller's thread.
     */
    override fun printImageWithThread(
        image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?
    ): Boolean {
        var result = true

        try {
            Canvas(image).drawBitmap(image, 0.0f, 0.0f, null)
            if (image.height > 700) {
                // Print the image in strips of at most 700 rows
                for (i in 0..(image.height - 1) / 700) {
                    val x: Int = 0
                    val y = 700 * i
                    val height = if (image.height - y >= 700) 700 else image.height - y
                    val width = image.width
                    image.let { Bitmap.createBitmap(it, x, y, width, height) }
                        .let { mIPosPrinterService?.imprimeImagem(it) }
                    mIPosPrinterService?.ImpressoraOutput()
                }
            } else {
                mIPosPrinterService?.imprimeImagem(image)
                mIPosPrinterService?.ImpressoraOutput()
            }
        } catch (e: Exception) {
            result = false
            Log.d(TAG, e.message.toString())
        } finally {
            onPrinterResult?.invoke(result)
            return result
        }
    }

    /**
     * isConnected does not read this field; it always queries the service status.
     */
    fun setConnected(isConnected: Boolean) {
        this.isConnected = isConnected
    }

    /**
     * The next getPrinterStatus call overwrites this value unless that call throws.
     */
    fun setPrinterStatus(printerStatus: Int) {
        this.printerStatus = printerStatus
    }
}
