/*
 * Returns "wifi", "mobile", both names joined in the order the system lists them, or an empty
 * string when neither is connected.
 */
package com.app.revenda.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager

class NetworkHelper {

    fun hasInternet(activity: Activity):String{
        var connectionState:String = ""
        val connectivityManager = activity
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Each network entry is checked on its own, so a type can be appended more than once;
        // callers should test with contains rather than equality.
        val activeNetworkInfoList = connectivityManager.allNetworkInfo

        for (activeNetworkInfo in activeNetworkInfoList) {
            if (activeNetworkInfo.typeName.equals("WIFI", ignoreCase = true))
                if (activeNetworkInfo.isConnected)
                    connectionState += "wifi"
            if (activeNetworkInfo.typeName.equals("MOBILE", ignoreCase = true))
                if (activeNetworkInfo.isConnected)
                    connectionState += "mobile"
        }

        return connectionState
    }
}
