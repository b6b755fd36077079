/*
 * Turns query text into a Joda DateTime by parsing it as ISO 8601, and offers completions that
 * render the current moment in three ISO layouts of growing precision.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

object dateTimeQueryFieldValuePattern : ValuePattern<DateTime> {
    override val placeholder: String get() = "{instant}"
    override val description: String get() = "date-time in ISO8601 format"

    override fun matcher(value: String): ValueMatcher<DateTime> = try {
        // The parser accepts a date alone or a date followed by T and a time, and any exception
        // while parsing becomes NO_MATCH rather than escaping to the caller.
        ValueMatcher(true, ISODateTimeFormat.dateOptionalTimeParser().parseDateTime(value))
    } catch (e: Exception) {
        ValueMatcher.NO_MATCH
    }

    override fun suggest(matchedText: String): Iterable<NameOption> {
        // One timestamp feeds all three formatters, so the suggestions agree with each other. Each
        // rendering is kept only if it starts with the typed text, ignoring case, so empty input
        // keeps all three.
        val now = System.currentTimeMillis()
        return sequenceOf(
            ISODateTimeFormat.date(),
            ISODateTimeFormat.dateHourMinute(),
            ISODateTimeFormat.dateHourMinuteSecondFraction()
        )
            .map { it.print(now) }
            .filter { it.startsWith(matchedText, ignoreCase = true) }
            .map { NameOption(it, null, 0, "ISO date-time", null) }
            .toList()
    }
}
