/*
 * Gives page scripts one callable method, which only writes a fixed debug log entry.
 */
package com.app.revenda.ui.webview

import android.util.Log
import android.webkit.JavascriptInterface

class JavaScriptInterface {

    @JavascriptInterface
    fun textFromWeb(fromWeb: String){
        Log.d("fkldjafklja","kljfdkljafklas")
    }


}
