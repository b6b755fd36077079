/*
 * Converts a Joda DateTime to a Calendar using the default formatting locale.
 */
package jetbrains.jetpass.dao.dnq.api

import org.joda.time.DateTime
import java.util.Calendar
import java.util.Locale

fun DateTime.toCalendar(): Calendar = toCalendar(Locale.getDefault(Locale.Category.FORMAT))
