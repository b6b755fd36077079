package jetbrains.jetpass.sequence.impl

import jetbrains.jetpass.sequence.Sequence

/**
 * The elements of [input] for which [filter] is true, evaluated on each iteration.
 */
open class FilterSequence<T>(private val input: Sequence<T>, private val filter: (T) -> Boolean) : AbstractSequence<T>() {
    override fun iterator(): Iterator<T> = input.iterator().asSequence().filter(filter).iterator()
}

/**
 * [source] with [transform] applied lazily to every element.
 */
class TransformSequence<T, R>(private val source: Sequence<T>, private val transform: (T) -> R) : AbstractSequence<R>() {
    override fun iterator(): Iterator<R> = source.iterator().asSequence().map(transform).iterator()

    override fun size(): Int = source.size()
}

/**
 * A sequence over the elements of [source], read anew on each iteration.
 */
class IterableSequence<T>(private val source: Iterable<T>) : AbstractSequence<T>() {
    override fun iterator(): Iterator<T> = source.iterator()
}

/**
 * A sequence over a fixed list: the given elements are copied once.
 */
class ListSequence<T>(items: Iterable<T>) : AbstractSequence<T>() {
    private val items: List<T> = items.toList()

    override fun iterator(): Iterator<T> = items.iterator()

    override fun size(): Int = items.size

    override fun first(): T? = items.firstOrNull()
}

/**
 * The sequence without elements.
 */
object EmptySequence : AbstractSequence<Nothing>() {
    override fun iterator(): Iterator<Nothing> = emptyList<Nothing>().iterator()

    override fun query(query: String?): Sequence<Nothing> = this

    override fun orderBy(fieldName: String, asc: Boolean?): Sequence<Nothing> = this
}

fun <T> Iterable<T>.asHubSequence(): Sequence<T> = ListSequence(this)

fun <T> kotlin.sequences.Sequence<T>.asHubSequence(): Sequence<T> = ListSequence(asIterable())
