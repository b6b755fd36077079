// Stand-in for the filter query language library's execution context: what an Executor looks up
// to run the field, hash-value and tuple terms of a query, and the errors and sorts around it.
package jetbrains.gap.filter.query.context.execute

/**
 * The field names, hash values and tuples a query over results of type [T] may use.
 */
interface ExecutableQueryContext<T> {
    fun getFieldNameContext(): FieldNameContext<T>

    fun getHashValues(): ValueContext<T>

    fun getTupleNameContext(): TupleNameContext<T>
}

interface FieldNameContext<T> {
    fun isValid(name: String): Boolean

    fun getFieldValueContext(name: String): ValueContext<T>
}

/**
 * Runs the term for one value; null when no registration accepts the value.
 */
fun interface ValueContext<T> {
    fun execute(value: String): T?
}

fun interface TupleNameContext<T> {
    fun getFieldNameContext(name: String): TupleContext<T>
}

/**
 * Runs a tuple for its named field values; null when no registration accepts them.
 */
fun interface TupleContext<T> {
    fun execute(fields: List<Pair<String, String>>): T?
}

/**
 * Orders a result; a null [asc] means the request gave no direction.
 */
fun interface Sort<T> {
    fun sort(input: T, asc: Boolean?): T
}

class UnknownFieldException(val fieldName: String) : IllegalArgumentException("Unknown query field: $fieldName")
