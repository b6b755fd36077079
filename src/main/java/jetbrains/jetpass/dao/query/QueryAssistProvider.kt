package jetbrains.jetpass.dao.query

import jetbrains.gap.filter.query.FilterQuery

/**
 * Something that can evaluate code over a parsed filter query, e.g. to suggest completions.
 */
interface QueryAssistProvider {
    fun <T> evalWithQueryAssist(query: String, eval: FilterQuery.() -> T): T
}
