package jetbrains.jetpass.dao.dnq.api.sequence

import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.AbstractSequence

/**
 * All elements of [left], then all of [right]. Queries and sorts apply to each side separately,
 * so a sorted union is sorted within each side only.
 */
open class UnionSequence<T>(
    protected val left: Sequence<out T>,
    protected val right: Sequence<out T>
) : AbstractSequence<T>() {

    /**
     * Dropping past the left side continues into the right one.
     */
    override fun drop(count: Int): Sequence<T> {
        if (count <= 0) return this
        val leftSize = left.size()
        return if (count < leftSize) UnionSequence(left.drop(count), right) else right.drop(count - leftSize)
    }

    override fun take(count: Int): Sequence<T> {
        if (count < 0) return this
        val leftSize = left.size()
        return if (count <= leftSize) left.take(count) else UnionSequence(left, right.take(count - leftSize))
    }

    override fun query(query: String?): Sequence<T> = UnionSequence(left.query(query), right.query(query))

    override fun orderBy(fieldName: String, asc: Boolean?): Sequence<T> =
        UnionSequence(left.orderBy(fieldName, asc), right.orderBy(fieldName, asc))

    override fun first(): T? = left.first() ?: right.first()

    override fun size(): Int = left.size() + right.size()

    override fun iterator(): Iterator<T> = (left.asSequence() + right.asSequence()).iterator()
}
