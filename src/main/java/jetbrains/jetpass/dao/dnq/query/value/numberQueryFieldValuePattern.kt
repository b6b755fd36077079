/*
 * Accepts query values that parse as a signed 64-bit integer and never offers completions.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern

object numberQueryFieldValuePattern : ValuePattern<Long> {
    override val placeholder: String = "{number}"
    override val description: String = "integer number"

    override fun matcher(value: String): ValueMatcher<Long> {
        return try {
            // toLong throws NumberFormatException for blanks, fractions or values outside Long
            // range, such as 9223372036854775808. That input becomes a non-match carrying 0.
            ValueMatcher(true, value.toLong())
        } catch (ex: NumberFormatException) {
            ValueMatcher(false, 0L)
        }
    }

    override fun suggest(matchedText: String): List<NameOption> {
        // No candidates are produced for any typed text.
        return listOf()
    }
}
