package za.org.zalvatro.common

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * null gives "", not "null".
 */
fun Any?.toSafeString(): String = this?.toString() ?: ""

fun Boolean.toInt(): Int = if (this) 1 else 0

/**
 * Only 1 is true.
 */
fun Int?.toBoolean(): Boolean = this == 1

/**
 * Parses an APP_DATE_FORMAT text, e.g. "05-Mar-2024", as the date picker writes it.
 */
fun String.toDate(): Calendar {
    val calendar = Calendar.getInstance()
    calendar.time = SimpleDateFormat(APP_DATE_FORMAT, Locale.ENGLISH).parse(this)!!
    return calendar
}

fun String.validateRequired(): Boolean = this.isNotEmpty()
