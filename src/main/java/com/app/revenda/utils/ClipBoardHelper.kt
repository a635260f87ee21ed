package com.app.revenda.utils

import android.content.ClipboardManager
import android.content.Context

class ClipBoardHelper {

    /**
     * Text of the first clipboard item, or null when there is none.
     */
    fun getText(context: Context?): String? {
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager? ?: return null
        val clip = clipboard.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        return clip.getItemAt(0).coerceToText(context).toString()
    }
}
