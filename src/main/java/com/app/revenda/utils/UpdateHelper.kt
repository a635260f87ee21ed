/*
 * Checks a server for a newer app build and, when the server names one, downloads the APK and
 * passes it on for installation. The constructor builds the server base from the first configured
 * update URL. checkForUpdate then calls updateApp with the file name the server returns, either at
 * once or after a Yes/No dialog posted to the main thread. Both requests run asynchronously
 * through Fuel, so the caller learns the outcome only through the optional progress and onComplete
 * callbacks.
 */
package com.app.revenda.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Response
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset

class UpdateHelper {
    var endpoint = "http://"
    init {
        val url = URL(ConfigUtils.loadUrlUpdate(0))
        // Keeps only the host and port, so any path or query in the configured URL is dropped; a
        // URL with no explicit port gives URL.port as -1, and that -1 ends up in the string.
        endpoint = "http://${url.host}:${url.port}/"
    }

    fun checkForUpdate(context: Context, showConfirmation: Boolean = false, progressFunction: ((readBytes:Long, totalBytes:Long)->Unit)? = null,
                       onComplete:((Boolean)->Unit)? = null){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                m.invoke(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var serverLink = ""
        serverLink = if (DeviceUtils.checkIsDeveloperDevice(context) || DeviceUtils.checkIsDeveloperLocalDevice(context)){
            "${endpoint}pls_developCheckVersion?version=1.2.3.3982&serial=${DeviceUtils.getDeviceId(context)}"
        }else{
            "${endpoint}pls_developCheckVersion?version=1.2.3.3982&serial=${DeviceUtils.getDeviceId(context)}"
        }
        // The dialog below is posted to the main looper, so it is built on the UI thread no matter
        // which thread runs this callback.
        Fuel.get(serverLink).timeout(4000).response { request, response, result ->
            if(response.statusCode == 200) {
                val (data, error) = result
                if (data == null) return@response
                // A non-empty trimmed body is taken as the name of the update file to download; an
                // empty body means no update is available.
                val serverFile = String(data, Charset.defaultCharset()).trim()
                if (serverFile.isNotEmpty()) {
                    if (showConfirmation) {
                        Handler(Looper.getMainLooper()).post(Runnable {
                            val builder = AlertDialog.Builder(context)
                            builder.setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle("Atualização")
                                    .setMessage("Existe uma atualização disponivel, gostaria de atualizar?")
                                    .setPositiveButton("Sim") { dialog, which ->
                                        updateApp(serverFile, context, progressFunction, onComplete)
                                    }
                                    .setNegativeButton("Não") { dialog, which ->
                                        onComplete?.invoke(false)
                                    }
                                    .show()
                        })
                    } else {
                        updateApp(serverFile, context, progressFunction, onComplete)
                    }
                    // Returning here skips the false completion below, leaving onComplete to the
                    // dialog buttons or to updateApp.
                    return@response
                }else{
                    Toast.makeText(context, "Versão mais recente 1.2.3.3982", Toast.LENGTH_LONG).show()
                }
            }

            // Reached for any non-200 status and for an empty body.
            onComplete?.invoke(false)
        }
    }

    fun updateApp(appName: String, context: Context, progressFunction: ((readBytes:Long, totalBytes:Long)->Unit)?, onComplete:((Boolean)->Unit)? = null){
        try {
            var serverLink = ""
            serverLink = if (DeviceUtils.checkIsDeveloperDevice(context) || DeviceUtils.checkIsDeveloperLocalDevice(context)) {
                "${endpoint}pls_developDownload?file=$appName"
            } else {
                "${endpoint}pls_developDownload?file=$appName"
            }
            // Every download goes to the same fixed file in the public Downloads directory, and
            // the install step reads that same path.
            Fuel.download(serverLink).destination(fun(_:Response, _:URL):File{
                return File("${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}/RevendaUpdate.apk")
            }).progress(fun(readBytes, totalBytes){
                progressFunction?.invoke(readBytes, totalBytes)
            }).response({ _, _, (_, error) ->
                if (error == null) AndroidUtils.installApp(context, "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}/RevendaUpdate.apk")
                // Reports true only when the download finished without error, after the install
                // call has been made.
                onComplete?.invoke(error == null)
            })
        }catch (ex: FileNotFoundException){
            onComplete?.invoke(false)
        } catch (ex: IOException) {
            onComplete?.invoke(false)
        }
    }
}
