/*
 * Implements every Sequence operation on top of iterator alone, so a subclass supplies only
 * iteration; each result is a new wrapper that reads this sequence again whenever it is iterated.
 */
package jetbrains.jetpass.sequence.impl

import jetbrains.jetpass.sequence.Sequence

/**
 * Base of the in-memory sequences: every operation works on the elements [iterator] yields.
 * Queries and sorting need a query executor, which in-memory sequences have not.
 */
abstract class AbstractSequence<T> : Sequence<T> {
    /**
     * The Iterable calls iterator() anew per pass, so the result stays lazy and repeatable:
     * drop(2) on a, b, c yields c on every iteration.
     */
    override fun drop(count: Int): Sequence<T> =
        if (count <= 0) this else IterableSequence(Iterable { iterator().asSequence().drop(count).iterator() })

    override fun skip(count: Int): Sequence<T> = drop(count)

    /**
     * Zero is not negative, so take(0) gives an empty sequence, not this one.
     */
    override fun take(count: Int): Sequence<T> =
        if (count < 0) this else IterableSequence(Iterable { iterator().asSequence().take(count).iterator() })

    override fun <P> select(transform: (T) -> P): Sequence<P> = map(transform)

    override fun <P> map(transform: (T) -> P): Sequence<P> = TransformSequence(this, transform)

    override fun where(filter: (T) -> Boolean): Sequence<T> = filter(filter)

    override fun filter(filter: (T) -> Boolean): Sequence<T> = FilterSequence(this, filter)

    override fun query(query: String?): Sequence<T> =
        throw UnsupportedOperationException("Query is not supported")

    override fun orderBy(fieldName: String, asc: Boolean?): Sequence<T> =
        throw UnsupportedOperationException("Order by is not supported")

    override fun first(): T? = iterator().let { if (it.hasNext()) it.next() else null }

    /**
     * Walks a full iteration on every call; ListSequence and TransformSequence override it with
     * cheaper counts.
     */
    override fun size(): Int = count()
}
