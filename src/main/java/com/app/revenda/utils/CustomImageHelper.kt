/*
 * Downloads a zipped logo image for the signed-in region, unpacks it into the app-private "images"
 * directory, and reads images from that directory as a Bitmap or a Drawable. The init block takes
 * the server address from ConfigUtils.loadUrlUpdate(0). checkForLogo can skip the download, or it
 * can clear the folder, fetch the zip with Fuel and unpack it when the response arrives. getBitmap
 * and getDrawable look up names in the same folder, so they find files only after an unpack has
 * put them there.
 */
package com.app.revenda.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import com.github.kittinunf.fuel.Fuel
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URL

class CustomImageHelper(val context: Context) {
    var endpoint = "http://"

    init {
        val url = URL(ConfigUtils.loadUrlUpdate(0))
        endpoint = "http://" + url.host + ":" + url.port + "/"
    }

    fun checkForLogo(forceDownload: Boolean = false, callBack: ((success: Boolean) -> Unit)? = null) {
        val imageName = getLogoName()
        // With no region name nothing happens and callBack is not invoked.
        if (imageName.length > 0) {
            // An existing zip named after the region counts as already downloaded, unless
            // forceDownload is set.
            if (forceDownload || !File(context.getDir("images", Context.MODE_PRIVATE).toString() + "/" + imageName + ".zip").exists()) {
                val url = endpoint + "logo?file=" + imageName

                val destinationFolder = context.getDir("images", Context.MODE_PRIVATE)
                // Clears out earlier images. The destination lambda calls getDir again, which
                // recreates the deleted directory before the file is written.
                destinationFolder.deleteRecursively()
                Fuel
                    .download(url)
                    .destination { _, _ -> File(context.getDir("images", Context.MODE_PRIVATE).toString() + "/" + imageName + ".zip") }
                    .response { req, res, result ->
                        var success = false
                        // Only status 200 leads to unpacking; any other status reports false.
                        if (res.statusCode == 200) {
                            //REALIZAR A EXTRACAO DO ARQUIVO
                            val zipFileHelper = ZipFileHelper()
                            // The unpack result becomes the value passed to callBack.
                            success = zipFileHelper.unpackZip(context.getDir("images", Context.MODE_PRIVATE).absolutePath, "/" + imageName + ".zip")
                        }

                        callBack?.invoke(success)
                    }
            }
        }
    }

    fun getBitmap(imageName:String): Bitmap? {
        val destinationFolder = context.getDir("images", Context.MODE_PRIVATE)
        val fileName = "${destinationFolder}/${imageName}"
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(fileName)
    }

    fun getDrawable(imageName: String) : Drawable? {
        var d: Drawable? = null
        try {
            val destinationFolder = context.getDir("images", Context.MODE_PRIVATE)
            val fileName = "${destinationFolder}/${imageName}"
            val file = File(fileName)
            // A missing file throws FileNotFoundException, an IOException, so the method returns
            // null.
            d = Drawable.createFromStream(FileInputStream(file), null)
        }
        catch (e: IOException) {

        }
        return d
    }

    /**
     * The region id doubles as the logo file name; empty means no auth or no region.
     */
    fun getLogoName() : String {
        val auth = AuthHelper.getAuth(context)
        if (auth != null) {
            val idRegiao = auth.idRegiao
            if (idRegiao != null) {
                return idRegiao
            }
        }

        return ""
    }
}
