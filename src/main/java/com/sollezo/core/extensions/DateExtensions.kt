package com.sollezo.core.extensions

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** True when both dates fall on the same calendar day (device time zone). */
fun Date.isSameDay(other: Date): Boolean {
    val first = Calendar.getInstance().apply { time = this@isSameDay }
    val second = Calendar.getInstance().apply { time = other }
    return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
}

private val ISO_PATTERNS = listOf(
    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
    "yyyy-MM-dd'T'HH:mm:ssXXX",
    "yyyy-MM-dd'T'HH:mm:ss.SSS",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd"
)

/**
 * Parses this ISO-8601 date and formats it with [pattern]. When [isUTC] is true, a date written
 * without a zone is read as UTC; it is always shown in the device time zone. An unreadable date
 * is returned as it is.
 */
fun String.formatISODate(pattern: String, isUTC: Boolean = false): String {
    for (isoPattern in ISO_PATTERNS) {
        val parser = SimpleDateFormat(isoPattern, Locale.getDefault())
        if (isUTC) parser.timeZone = TimeZone.getTimeZone("UTC")
        try {
            val date = parser.parse(this) ?: continue
            return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
        } catch (e: ParseException) {
        }
    }
    return this
}
