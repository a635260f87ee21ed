/*
 * Persists one integer checksum in shared preferences, read with getCRC and written with setCRC.
 * getCRC returns 0 when nothing has been stored yet.
 */
package com.app.revenda.utils

import android.content.Context

internal class StartupDataCRCHelper {
    companion object {
        var ACCESS_TOKEN_KEY: String = "ACCESS_TOKEN_KEY"
        var ID_CRC: String = "ID_CRC"
            private set

        fun getCRC(context: Context): Int {
            return context.getSharedPreferences(ACCESS_TOKEN_KEY, 0).getInt(ID_CRC, 0)
        }

        fun setCRC(context: Context, crc: Int) {
            val editor = context.getSharedPreferences(ACCESS_TOKEN_KEY, 0).edit()
            editor.putInt(ID_CRC, crc)
            editor.apply()
        }
    }
}
