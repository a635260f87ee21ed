/*
 * Gives each thread its own SimpleDateFormat, because one instance holds mutable state and must
 * not be shared between threads.
 */
package com.app.revenda.utils.extensions

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

object DateHelper {
    @JvmField val DF_SIMPLE_FORMAT =  object : ThreadLocal<DateFormat>() {
        override fun initialValue(): DateFormat {
            return SimpleDateFormat(DF_SIMPLE_STRING, Locale("pt_BR"));
        }
    };
    const val DF_SIMPLE_STRING  = "yyyy-MM-dd HH:mm:ss"
}
