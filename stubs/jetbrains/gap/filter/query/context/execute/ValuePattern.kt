// Stand-in for the filter query language library's value patterns: what a field accepts as its
// value, how a typed value is matched and converted, and what is offered while typing it.
package jetbrains.gap.filter.query.context.execute

import jetbrains.gap.filter.query.context.NameOption

/**
 * Values of type [T] a query field accepts, shown as [placeholder] (e.g. "{group}").
 */
interface ValuePattern<T> {
    val placeholder: String
    val description: String

    fun matcher(value: String): ValueMatcher<T>

    fun suggest(matchedText: String): Iterable<NameOption>
}

/**
 * Result of matching a typed value: whether it [matches] and the value it stands for.
 */
class ValueMatcher<out T>(val matches: Boolean, val value: T?) {
    companion object {
        val NO_MATCH: ValueMatcher<Nothing> = ValueMatcher(false, null)
    }
}

/**
 * A single constant value, [placeholder] itself (e.g. "banned" after "is:"), matched ignoring case.
 */
class ConstValuePattern(override val placeholder: String, override val description: String) : ValuePattern<String> {
    override fun matcher(value: String) = ValueMatcher(value.equals(placeholder, ignoreCase = true), placeholder)

    override fun suggest(matchedText: String) =
        if (placeholder.startsWith(matchedText, ignoreCase = true)) listOf(NameOption(placeholder, description, 0, null, null)) else emptyList()
}
