/*
 * Loads drawable resources as bitmaps and saves a bitmap as a JPEG named bilhete.jpg in the public
 * Downloads directory. The save returns whether writing and closing both succeeded.
 */
package com.app.revenda.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import java.io.FileOutputStream
import java.io.IOException

fun bitmapFrom(context: Context, drawableRes: Int): Bitmap {
    return BitmapFactory.decodeResource(context.resources, drawableRes)
}

fun saveBitmap(image: Bitmap): Boolean {
    var fos: FileOutputStream? = null
    var saved = true
    try {
        // The image is drawn over a white ARGB_4444 canvas, so transparent pixels turn white
        // before JPEG encoding, which has no alpha.
        val newBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_4444)
        newBitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(newBitmap)
        canvas.drawBitmap(image, 0f, 0f, null)
        fos = FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/bilhete.jpg")
        // Quality is 70 of 100. The fixed file name means each save overwrites the previous one.
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos)
    } catch (ex: Exception) {
        saved = false
        ex.printStackTrace()
    } finally {
        try {
            // Closing runs on both paths. A close failure also yields false, even if compress
            // succeeded.
            fos?.close()
        } catch (e1: IOException) {
            e1.printStackTrace()
            saved = false
        }
    }
    return saved
}
