/*
 * Yields the non-null elements of a wrapped sequence, filtered lazily during iteration; iteration
 * is the only member overridden here.
 */
package jetbrains.jetpass.dao.dnq.api.sequence

import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.AbstractSequence

/**
 * [source] without its null elements.
 */
class ExcludeNullSequence<T : Any>(private val source: Sequence<T?>) : AbstractSequence<T>() {
    override fun iterator(): Iterator<T> = source.iterator().asSequence().filterNotNull().iterator()
}
