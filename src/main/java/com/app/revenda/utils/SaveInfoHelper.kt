/*
 * Keeps a device serial in two places: a hidden text file in the public Downloads folder and a
 * shared preferences entry. Reads prefer the file and fall back to the preferences. Both the file
 * read and the file write require the external-storage write permission. Without it, reads return
 * the "SP" marker and writes do nothing. The file holds only the first 16 characters, while the
 * preferences copy stores the full string.
 */
package com.app.revenda.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.support.v4.content.ContextCompat
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader

internal class SaveInfoHelper {
    companion object {
        var ACCESS_TOKEN: String = "ACCESS_SERIAL_KEY"
        var SERIAL_NR: String = "SERIAL_NR"
            private set

        /**
         * The path is built once, when the companion object is first used.
         */
        val fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/.device_id.txt"

        fun deleteFile(context: Context) {
            File(fileName).delete()
        }

        // "SP" is returned when no serial could be read from the file
        fun getFromFile(context: Context): String {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                return "SP"

            try {
                val file = File(fileName)
                val fis = FileInputStream(file)
                val sb = StringBuilder()
                val br = BufferedReader(InputStreamReader(fis))
                // Only the first line counts as the serial; a file with no lines gives null and so
                // "SP".
                val data = br.readLine()
                fis.close()

                return data ?: "SP"
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return "SP"
        }

        fun getSerial(context: Context): String {
            var serial = getFromFile(context)

            // The === check matches the "SP" literals that getFromFile returns, but not a file
            // whose text happens to be "SP". An empty first line also triggers the fallback.
            if (serial === "SP" || serial.length == 0) {
                // The fallback is an empty string when the preferences hold no serial.
                serial = context.getSharedPreferences(ACCESS_TOKEN, 0).getString(SERIAL_NR, "")
            }

            return serial
        }

        fun writeSerial(context: Context, data: String) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                return

            try {
                val fos = FileOutputStream(File(fileName))
                // Only the first 16 characters are saved, so data must be at least that long.
                // Otherwise substring throws and the catch only prints the error.
                fos.write(data.substring(0, 16).toByteArray())
                fos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun writeToStoredPreferences(context: Context, data: String) {
            val editor = context.getSharedPreferences(ACCESS_TOKEN, 0).edit()
            editor.putString(SERIAL_NR, data)
            editor.apply()
        }
    }
}
