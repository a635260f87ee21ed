/*
 * Works out and stores a device identifier, keeping clear of serials that a remote list marks as
 * bugged. checkDeviceNrSerial downloads that list into the shared seriaisBugados text and mirrors
 * it to a hidden file in Downloads. getDeviceId reloads the list from that file when the in-memory
 * copy is empty, picks an identifier and persists it through SaveInfoHelper. The remaining helpers
 * do fixed-list lookups, emulator detection and MD5 hex hashing.
 */
package com.app.revenda.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.StrictMode
import android.provider.Settings
import android.support.v4.content.ContextCompat
import com.github.kittinunf.fuel.Fuel
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URL
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Date
import java.util.Locale

class DeviceUtils {

    companion object {

        val url get() = URL(ConfigUtils.loadUrlUpdate(0))
        val endpoint: String get() =
            "http://${url.host}:${url.port}/"

        /**
         * Evaluated once when the companion initialises; the leading dot makes the file hidden.
         */
        val fileName: String = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}/" +
                ".seriais_bugado.txt"

        /**
         * Holds the bugged-serial text shared between the download callback and getDeviceId.
         */
        var seriaisBugados: String = ""

        @Suppress("DEPRECATION")
        fun checkDeviceNrSerial(context: Context, onComplete: ((Boolean) -> Unit)? = null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                    m.invoke(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Waits at most 4000 ms. A 200 response is trimmed, cached and written to fileName so
            // later launches can read it back, and onComplete gets false on both paths.
            Fuel.get("${endpoint}serialBugado")
                .timeout(4000)
                .response { _, response, (data, error) ->
                    if (response.statusCode == 200 && data != null) {
                        seriaisBugados = String(data, Charset.defaultCharset()).trim()
                        try {
                            val fos = File(fileName).outputStream()
                            fos.write(seriaisBugados.toByteArray())
                            fos.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            onComplete?.invoke(false)
                        }
                    } else onComplete?.invoke(false)

                }
        }

        /**
         * True only when the current getDeviceId result equals one of the fixed entries exactly.
         */
        fun checkIsDeveloperDevice(context: Context): Boolean {
            val deviceId = getDeviceId(context)
            val devices = listOf(
                "26585128F05603E3",
                "C33422017939460A",
                "1B425FD0A8FFFD56",
                "375D571516672FD0",
                "AB1D8956B07BCDC3",
                "17F23C1358656D09",
                "8BD2DFC8AB5658C0",
                "C7D8ED723DC47D7D"
            )
            return devices.indexOf(deviceId) != -1

        }

        fun checkIsDeveloperLocalDevice(context: Context): Boolean {
            val deviceId = getDeviceId(context)
            val devices = listOf(
                "DBA41B6A88EC22DF",
                "E70D3049F7E00A31",
                "8373E270AC28C479",
                "2AAC8EF709C4DF6B",
                "1B425FD0A8FFFD56",
                "B33418F03FBC7F50",
                "4BF8D5B2124ACCDC",
                "12D3C511E8D01E50",
                "EE8CC53EFFCB9604"
            )
            return devices.indexOf(deviceId) != -1

        }

        /**
         * Order of preference: a stored serial not in the list, then the Android ID when no list
         * is known, then the first of Android ID, Build.SERIAL and stored serial that the list
         * does not contain. The check is a substring test on the whole text, so "" and any
         * fragment of a listed serial count as listed. If every candidate is listed, "" goes to
         * setDeviceId.
         */
        @Suppress("DEPRECATION")
        fun getDeviceId(context: Context): String {
            if (seriaisBugados.isEmpty()) {
                seriaisBugados = getFromFile(context)
            }
            val sharedId = SaveInfoHelper.getSerial(context)
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).toUpperCase(Locale.ROOT)

            if (sharedId.isNotEmpty() && !seriaisBugados.contains(sharedId)) {
                return sharedId
            }

            if (seriaisBugados.isEmpty()) {
                return androidId
            }

            val sn = Build.SERIAL.toUpperCase(Locale.ROOT)

            // first candidate not listed as bugged, empty if all of them are
            val id = listOf(
                androidId,
                sn,
                sharedId
            ).firstOrNull { !seriaisBugados.contains(it) } ?: ""

            // The chosen value is already stored, so nothing is rewritten.
            if (id == sharedId && sharedId.isNotEmpty()) {
                return sharedId
            }

            setDeviceId(context.applicationContext, id)

            return id
        }

        /**
         * With no stored serial, the Android ID is right-padded with '0' to 16 characters, so
         * "ABC" becomes "ABC0000000000000".
         */
        fun getDeviceId1(context: Context): String {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).toUpperCase(Locale.ROOT)

            var serial = SaveInfoHelper.getSerial(context)

            if (serial.isEmpty()) {
                serial = String.format("%-16s", androidId).replace(' ', '0')
            }
            return serial
        }

        /**
         * Returns "" unless WRITE_EXTERNAL_STORAGE is granted, and gives back only the first line
         * of the saved list.
         */
        fun getFromFile(context: Context): String {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return ""
            }
            return try {
                val fos = File(fileName).inputStream()
                val reader = BufferedReader(InputStreamReader(fos))
                val line = reader.readLine()
                fos.close()
                line ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }


        /**
         * Matches known emulator values of the Build fingerprint, model, manufacturer, brand,
         * device and product.
         */
        fun isEmulator(): Boolean {
            return Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk" == Build.PRODUCT
        }

        /**
         * Gives 32 lowercase hex characters, two per digest byte.
         */
        fun md5Hash(input: String): String {
            val md = MessageDigest.getInstance("MD5")
            return md.digest(input.toByteArray()).joinToString("") {
                String.format("%02x", it)
            }
        }

        /**
         * An empty serial is replaced by the uppercase MD5 of the current time in milliseconds, so
         * a value is stored even when no candidate was usable.
         */
        fun setDeviceId(context: Context, nrSerial: String) {
            var id = nrSerial

            if (id.isEmpty()) {
                id = md5Hash(Date().time.toString()).toUpperCase(Locale.ROOT)
            }

            SaveInfoHelper.writeSerial(context, id)
        }
    }


}
