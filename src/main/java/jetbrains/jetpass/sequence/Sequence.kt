package jetbrains.jetpass.sequence

/**
 * A lazily evaluated, possibly queryable sequence of API items. Every operation returns a new
 * sequence and leaves this one unchanged.
 */
interface Sequence<out T> : Iterable<T> {
    /**
     * Skips the first [count] elements; a count of zero or less returns this sequence.
     */
    fun drop(count: Int): Sequence<T>

    fun skip(count: Int): Sequence<T>

    /**
     * Keeps at most [count] elements; a negative count returns this sequence.
     */
    fun take(count: Int): Sequence<T>

    fun <P> select(transform: (T) -> P): Sequence<P>

    fun <P> map(transform: (T) -> P): Sequence<P>

    fun where(filter: (T) -> Boolean): Sequence<T>

    fun filter(filter: (T) -> Boolean): Sequence<T>

    /**
     * Narrows the sequence by a filter query string.
     */
    fun query(query: String?): Sequence<T>

    /**
     * Sorts by a field; a null [asc] means ascending.
     */
    fun orderBy(fieldName: String, asc: Boolean?): Sequence<T>

    fun first(): T?

    fun size(): Int

    override fun iterator(): Iterator<T>
}
