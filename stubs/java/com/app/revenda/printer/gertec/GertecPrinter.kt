// Stand-in for GertecPrinter of the Gertec device library (the POS's built-in printer SDK).
package com.app.revenda.printer.gertec

import android.content.Context
import android.graphics.Bitmap

/**
 * The device's printer. There is no hardware here: the printing device is whatever [device] is set
 * to (a test or the start sets it); with none set the printer reports itself not ready.
 * Images are queued by [imprimeImagem] and go to the device on [ImpressoraOutput].
 */
class GertecPrinter(private val context: Context) {

    private var config: ConfigPrint? = null
    private val queue = mutableListOf<Bitmap>()

    fun setConfigImpressao(config: ConfigPrint) {
        this.config = config
    }

    val statusImpressora: String?
        get() = if (device != null) STATUS_OK else STATUS_NO_DEVICE

    fun imprimeImagem(image: Bitmap) {
        check(device != null) { STATUS_NO_DEVICE }
        synchronized(queue) { queue.add(image) }
    }

    /**
     * Sends what was queued to the device, in order.
     */
    fun ImpressoraOutput() {
        val printer = device ?: throw IllegalStateException(STATUS_NO_DEVICE)
        val images = synchronized(queue) { queue.toList().also { queue.clear() } }
        images.forEach(printer)
    }

    companion object {
        const val STATUS_OK = "IMPRESSORA OK"
        const val STATUS_NO_DEVICE = "IMPRESSORA NAO ENCONTRADA"

        /**
         * The printing device: receives each printed image.
         */
        @JvmStatic
        var device: ((Bitmap) -> Unit)? = null
    }
}
