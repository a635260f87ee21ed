package com.app.revenda.printer.utils

/**
 * ESC/POS commands sent to the Bluetooth printer.
 */
object BluetoothPrinterCommands {
    val ESC_ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
    val FEED_LINE = byteArrayOf(0x0A)
}
