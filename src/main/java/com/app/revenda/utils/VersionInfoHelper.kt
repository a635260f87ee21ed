/*
 * Reads the SIM serial number (ICCID), keeps it in private shared preferences, and builds a
 * terminal description string from it and the device build fields. getInfo drives the flow: it
 * calls getICCID, stores the result when it differs from the saved value, and returns the combined
 * text.
 */
package com.app.revenda.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.telephony.TelephonyManager

class VersionInfoHelper{
    companion object {
        var TERMINAL_INFO_KEY = "TERMINAL_INFO_KEY"
        val ID_ICC = "ID_ICC"
        val PERMISSION_READ_STATE = 666

        private fun setICCID(context: Context, iccid: String) {
            var preferences = context.getSharedPreferences(VersionInfoHelper.TERMINAL_INFO_KEY, Context.MODE_PRIVATE)
            var editor = preferences.edit()
            editor.putString(ID_ICC, iccid)
            editor.apply()
        }

        fun getICCID(context: Context): String {
            var iccid = "SEM_PERMISSAO"

            // Without READ_PHONE_STATE on M and later, a permission request is started and the
            // placeholder is returned at once. The answer arrives later in the activity's
            // permission callback with request code PERMISSION_READ_STATE, so the real value needs
            // a later call. The cast requires context to be an Activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                var permission = context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context as Activity,
                            arrayOf(android.Manifest.permission.READ_PHONE_STATE),
                            PERMISSION_READ_STATE)
                    return iccid
                }
            }
                val telemanager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Falls back to "S/C" when the telephony service returns no serial.
                iccid = telemanager.simSerialNumber ?: "S/C"
                return iccid
        }

        fun getInfo(context: Context):String{
            var preferences = context.getSharedPreferences(VersionInfoHelper.TERMINAL_INFO_KEY, Context.MODE_PRIVATE)
            var registeredId = preferences.getString(ID_ICC, "")
            val iccid = getICCID(context)
            // Placeholder values are stored as well, so the saved entry always matches what the
            // latest call returned.
            if(registeredId != iccid){
                setICCID(context, iccid)
            }

            return "$iccid - ${Build.MANUFACTURER} ${Build.MODEL} ${Build.SERIAL} 1.2.3.3982"
        }
    }
}
