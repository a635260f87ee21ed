/*
 * Converts between Date, millisecond Longs, strings and a compact yyMMdd[HHmmss] number, and
 * compares dates by calendar fields. The default string form uses DateHelper's per-thread
 * "yyyy-MM-dd HH:mm:ss" formatter. The "now" helpers read their zone from StartupDataHelper.
 */
package com.app.revenda.utils.extensions

import com.app.revenda.utils.StartupDataHelper
import java.text.DateFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun Long.asDateString(): String {
    return Date(this).asString()
}
/**
 * month is zero-based as in Calendar, so dateFrom(2024, 2, 5) is 5 March. The Calendar is not
 * cleared, so milliseconds keep the current instant's value.
 */
fun dateFrom(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0, locale: Locale = Locale("pt", "BR")): Date {
    return Calendar.getInstance(locale).apply { set(year, month, day, hour, minute, second) }.time
}
fun Date.addDays(days: Int): Date = Calendar.getInstance().apply { time = this@addDays; add(Calendar.DAY_OF_YEAR, days) }.time
fun Date.asString(): String = DateHelper.DF_SIMPLE_FORMAT.get().format(this)
fun Date.asString(format: String): String = this.asString(SimpleDateFormat(format))
fun Date.asString(format: DateFormat): String = format.format(this)
/**
 * Subtracts day-of-year numbers only, so 10 January against 5 January gives 5.
 */
fun Date.differenceInDays(date: Date): Int {
    val cal1 = Calendar.getInstance()
    val cal2 = Calendar.getInstance()
    cal1.time = this
    cal2.time = date
    return cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR)
}
/**
 * Hours are taken modulo 24, so whole days drop out: a gap of 90,061,000 ms (1 day, 1 h, 1 min, 1
 * s) yields "01:01:01".
 */
fun Date.differenceOf(endDate: Date?): String {
    if (endDate == null) return "00:00:00"


    val diff = endDate.time - this.time

    val diffSeconds = diff / 1000 % 60
    val diffMinutes = diff / (60 * 1000) % 60
    val diffHours = diff / (60 * 60 * 1000) % 24
    val diffDays = diff / (24 * 60 * 60 * 1000)

    return String.format("%02d:%02d:%02d", diffHours, diffMinutes, diffSeconds)
}
/**
 * 5 March 2024 14:07:09 gives 240305, or 240305140709 when withTime is true.
 */
fun Date.toArmyIntDate(withTime: Boolean): Long {
    val cal = Calendar.getInstance()
    cal.time = this
    val date = (cal.get(Calendar.YEAR) - 2000) * 100_00L +
            (cal.get(Calendar.MONTH) + 1) * 100 +
            cal.get(Calendar.DAY_OF_MONTH)
    return if (withTime)
        date * 100_00_00L + (
                (100_00) * (cal.get(Calendar.HOUR_OF_DAY)) +
                (100) * (cal.get(Calendar.MINUTE)) +
                cal.get(Calendar.SECOND)
        ) else date
}
/**
 * The Calendar's zone does not change the instant. Only the formatter's zone decides the
 * dd/MM/yyyy HH:mm:ss text.
 */
fun dateNow() = Date(Calendar.getInstance(TimeZone.getTimeZone(StartupDataHelper.getTimeZone())).time.time).asString(SimpleDateFormat("dd/MM/yyyy HH:mm:ss").apply { timeZone = TimeZone.getTimeZone(StartupDataHelper.getTimeZone()) })
fun timestamp() = System.currentTimeMillis()
fun dateTimeNow() = Date(Calendar.getInstance(TimeZone.getTimeZone(StartupDataHelper.getTimeZone())).time.time)
fun Date.getDayOfTheWeek(): Int {
    val cal1 = Calendar.getInstance()
    cal1.time = this
    return cal1.get(Calendar.DAY_OF_WEEK)
}
fun dateParse(s: String): Date {
    return DateHelper.DF_SIMPLE_FORMAT.get().parse(s, ParsePosition(0))
}
fun dateParse(s: String, format: String): Date {
    return SimpleDateFormat(format, Locale("pt_BR")).parse(s)
}
@JvmName("stringDateParse")
fun String.dateParse(format: String): Date = dateParse(this, format)
/**
 * Inverse of toArmyIntDate: 240305 or 240305140709 (with time) back to a Date.
 */
fun Long.parseArmyLongDate(): Date {
    // Any value above 991231 is read as carrying a time part. clear() zeroes milliseconds and the
    // other fields before they are set.
    val withTime = this > 99_12_31L
    val date = if (withTime) this / 100_00_00L else this
    val time = if (withTime) this % 100_00_00L else 0L
    return Calendar.getInstance().apply {
        clear()
        set((date / 100_00L).toInt() + 2000, (date / 100 % 100).toInt() - 1, (date % 100).toInt(),
            (time / 100_00L).toInt(), (time / 100 % 100).toInt(), (time % 100).toInt())
    }.time
}
fun Date.isSameDay(date: Date): Boolean {
    val cal1 = Calendar.getInstance()
    val cal2 = Calendar.getInstance()
    cal1.time = this
    cal2.time = date
    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
}
