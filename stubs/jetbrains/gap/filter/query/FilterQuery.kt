// Stand-in for the filter query language library's query-assist view of a query text: the text,
// its parse tree and the parse error, if any, for code that assists the user while typing.
package jetbrains.gap.filter.query

/**
 * One query text as typed; [tree] is null for a blank query or when [error] is set.
 */
class FilterQuery(val query: String) {
    val error: QueryParseException?
    val tree: QueryNode?

    init {
        var failure: QueryParseException? = null
        tree = try {
            parseQuery(query)
        } catch (e: QueryParseException) {
            failure = e
            null
        }
        error = failure
    }
}
