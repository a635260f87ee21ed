/*
 * Declares what each printer backend provides: a connection check, two bitmap print calls with an
 * optional result callback, and teardown.
 */
package com.app.revenda.printer

import android.graphics.Bitmap

interface Printer {

    fun isConnected(): Boolean

    fun printImage(image: Bitmap, callback: ((Boolean) -> Unit)? = null): Boolean
    fun printImageWithThread(image: Bitmap, callback: ((Boolean) -> Unit)? = null): Boolean

    fun onDestroy()

    companion object{
        val BT_NAME = "BT_NAME"
        val BT_ADDRESS = "BT_ADDRESS"
    }

}
