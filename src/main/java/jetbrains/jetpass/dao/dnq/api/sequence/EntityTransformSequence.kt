package jetbrains.jetpass.dao.dnq.api.sequence

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.AbstractSequence
import kotlinx.dnq.XdEntity

/**
 * The entities of [source] mapped lazily by [transform], typically to API wrappers. Paging,
 * queries and sorts run on the entity sequence, before the mapping.
 */
class EntityTransformSequence<XD : XdEntity, P>(
    private val source: EntitySequence<XD>,
    private val transform: (XD) -> P
) : AbstractSequence<P>() {

    override fun drop(count: Int): Sequence<P> = EntityTransformSequence(source.drop(count), transform)

    override fun take(count: Int): Sequence<P> = EntityTransformSequence(source.take(count), transform)

    override fun <R> map(transform: (P) -> R): Sequence<R> = EntityTransformSequence(source) { transform(this.transform(it)) }

    override fun query(query: String?): Sequence<P> = EntityTransformSequence(source.query(query), transform)

    /**
     * EntitySequence sorts into another EntitySequence.
     */
    override fun orderBy(fieldName: String, asc: Boolean?): Sequence<P> =
        EntityTransformSequence(source.orderBy(fieldName, asc) as EntitySequence<XD>, transform)

    override fun first(): P? = legacyTransactional { source.first()?.let(transform) }

    override fun size(): Int = source.size()

    /**
     * Follows EntitySequence's session rule, so the mapping runs inside a transaction too.
     */
    override fun iterator(): Iterator<P> = EntitySequence.sessionIterator(Iterable {
        source.iterator().asSequence().map(transform).iterator()
    })
}
