package jetbrains.jetpass.dao.dnq.api.sequence

/**
 * Merges two iterators that are each already sorted by [key], in the direction [asc], into one
 * sorted iteration. Null keys come first in ascending order; on equal keys the left element wins.
 */
class SortingIterator<T>(
    private val left: Iterator<T>,
    private val right: Iterator<T>,
    private val key: (T) -> Comparable<*>?,
    private val asc: Boolean
) : Iterator<T> {
    private var nextLeft: T? = null
    private var hasLeft = false
    private var nextRight: T? = null
    private var hasRight = false

    override fun hasNext(): Boolean = hasLeft || hasRight || left.hasNext() || right.hasNext()

    @Suppress("UNCHECKED_CAST")
    override fun next(): T {
        if (!hasLeft && left.hasNext()) {
            nextLeft = left.next()
            hasLeft = true
        }
        if (!hasRight && right.hasNext()) {
            nextRight = right.next()
            hasRight = true
        }
        val takeLeft = when {
            !hasLeft && !hasRight -> throw NoSuchElementException()
            !hasRight -> true
            !hasLeft -> false
            else -> {
                val order = compareValues(key(nextLeft as T) as Comparable<Any>?, key(nextRight as T) as Comparable<Any>?)
                if (asc) order <= 0 else order >= 0
            }
        }
        return if (takeLeft) {
            hasLeft = false
            nextLeft as T
        } else {
            hasRight = false
            nextRight as T
        }
    }
}
