/*
 * Reads the system's available memory through ActivityManager and reports it in whole megabytes.
 */
package com.app.revenda.printer.utils

import android.app.ActivityManager
import android.content.Context

object MemInfo {

    /**
     * Memory available to the system, in MB.
     */
    fun getmem_UNUSED(context: Context): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Integer division truncates, so 3,000,000 bytes gives 2 MB.
        return mi.availMem / 1024 / 1024
    }
}
