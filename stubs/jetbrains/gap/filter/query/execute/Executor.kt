// Stand-in for the filter query language library's executor base: walks a parsed query tree and
// combines the results of the callbacks a subclass implements for each kind of term.
package jetbrains.gap.filter.query.execute

import jetbrains.gap.filter.query.QueryNode

/**
 * Evaluates a query to a result of type [T]; subclasses say what a field, a hash value, free text
 * and a tuple select and how results are negated, intersected and united.
 */
abstract class Executor<T> {
    abstract fun not(operand: T): T

    abstract fun and(left: T, right: T): T

    abstract fun or(left: T, right: T): T

    abstract fun field(name: String, value: String): T

    abstract fun hashValue(value: String): T

    /**
     * A range `name: from .. to` is the tuple `name(after: from, before: to)`; a bound written `*`
     * is left out, so `lastAccess: * .. 2020-01-01` is `lastAccess(before: 2020-01-01)`.
     */
    open fun range(name: String, from: String, to: String): T =
        tuple(name, listOf("after" to from, "before" to to).filter { it.second != "*" })

    abstract fun text(value: String, phrase: Boolean): T

    abstract fun tuple(name: String, fields: List<Pair<String, String>>): T

    fun execute(query: QueryNode): T = when (query) {
        is QueryNode.Field -> field(query.name, query.value)
        is QueryNode.Hash -> hashValue(query.value)
        is QueryNode.Text -> text(query.value, query.phrase)
        is QueryNode.Tuple -> tuple(query.name, query.fields)
        is QueryNode.Range -> range(query.name, query.from, query.to)
        is QueryNode.And -> and(execute(query.left), execute(query.right))
        is QueryNode.Or -> or(execute(query.left), execute(query.right))
        is QueryNode.Not -> not(execute(query.operand))
    }
}
