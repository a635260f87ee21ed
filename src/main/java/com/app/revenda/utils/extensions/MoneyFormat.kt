/*
 * Formats numbers as Brazilian real currency or as fixed-decimal strings. formatDecimal uses the
 * default locale, so 3.5 gives "3.50" or "3,50" depending on the device.
 */
package com.app.revenda.utils.extensions

import java.text.NumberFormat
import java.util.Locale

fun Double.formatMoney(): String {
    return NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(this)
}
fun Float.formatMoney(): String {
    return NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(this)
}
fun Int.formatMoney(): String {
    return NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(this)
}
fun Double.formatDecimal(): String {
    return String.format("%.2f", this)
}

fun Float.formatDecimal(): String {
    return String.format("%.2f", this)
}

fun Double.formatDecimal(digitosDecimal: Int): String {
    return String.format("%.${digitosDecimal}f", this)
}
