/*
 * Supplies the update server URL from the loaded app config, with a fixed fallback, and saves and
 * reads the last Bluetooth printer MAC in private SharedPreferences.
 */
package com.app.revenda.utils

import android.content.Context

class ConfigUtils {

    companion object {
        private const val CONFIG_TOKEN_KEY = "CONFIG_TOKEN_KEY"
        private const val LAST_BLUETOOTH_MAC = "CONFIG_TOKEN_KEY"

        fun loadUrlUpdate(indexUrl: Int = 0) : String {
            // Falls back to the fixed address when no config is loaded or the config has no update
            // URL.
            return StartupDataHelper.loadAppConfig()?.urlUpdate ?: "http://203.0.113.10:8090/"
        }


        fun saveBluetoothPrinterMAC(context: Context, mac: String) {
            val editor = context.getSharedPreferences(CONFIG_TOKEN_KEY, Context.MODE_PRIVATE).edit()
            editor.putString(LAST_BLUETOOTH_MAC, mac)
            editor.apply()
        }

        fun getBluetoothPrinterMAC(context: Context): String {
            return context.getSharedPreferences(CONFIG_TOKEN_KEY, Context.MODE_PRIVATE).getString(
                LAST_BLUETOOTH_MAC, ""
            )!!
        }
    }


}
