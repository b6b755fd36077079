package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern

/**
 * Any text is accepted as it is; there is nothing to suggest.
 */
object valueQueryFieldValuePattern : ValuePattern<String> {
    override val placeholder: String = "{value}"
    override val description: String = "any value"

    override fun matcher(value: String): ValueMatcher<String> = ValueMatcher(true, value)

    override fun suggest(matchedText: String): Iterable<NameOption> = emptyList()
}
