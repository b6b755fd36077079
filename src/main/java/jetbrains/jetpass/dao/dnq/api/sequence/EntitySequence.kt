/*
 * Exposes an XdQuery as a Sequence. Drop, take, query and orderBy each build a new query-backed
 * EntitySequence inside legacyTransactional. Map and filter instead wrap this sequence in
 * in-memory transform and filter sequences. Iteration goes through sessionIterator. The optional
 * QueryExecutor supplies text queries and ordering, and identityFieldQuery feeds
 * isQueriedSingleton.
 */
package jetbrains.jetpass.dao.dnq.api.sequence

import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.ListSequence
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.singleOrNull
import kotlinx.dnq.query.size
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import mu.KLogging

open class EntitySequence<XD : XdEntity>(
    source: XdQuery<XD>,
    val executor: QueryExecutor<XD>? = null,
    private val identityFieldQuery: Boolean = false
) : Sequence<XD> {
    companion object : KLogging() {
        /**
         * Used by the entity sequences. With a transient session, the source streams lazily.
         * Without one, the whole source is copied to a list first, so the returned iterator no
         * longer needs the transaction.
         */
        fun <T> sessionIterator(source: Iterable<T>): Iterator<T> {
            return if (DnqUtils.getCurrentTransientSession() != null) {
                source.iterator()
            } else {
                // Without a current session, materialize the elements inside a temporary transaction
                logger.debug(Exception()) { "No current transaction found - converting sequence to list" }
                legacyTransactional {
                    source.toList().iterator()
                }
            }
        }
    }

    protected val source: XdQuery<XD> = source

    /**
     * A count of zero or less returns this sequence unchanged. The result is never a queried
     * singleton, because dropping at least one element removes a single identity match; for
     * example, drop(1) of a one-element result is empty.
     */
    override fun drop(count: Int): EntitySequence<XD> =
        if (count > 0) {
            legacyTransactional {
                val iterable = source.drop(count)
                object : EntitySequence<XD>(iterable, executor) {
                    override fun isQueriedSingleton(): Boolean = false
                }
            }
        } else this

    override fun skip(count: Int): EntitySequence<XD> =
        drop(count)

    open fun toListSequence(): ListSequence<XD> = legacyTransactional {
        ListSequence(source.toList())
    }

    /**
     * A negative count returns this sequence unchanged. Zero or more limits the underlying query.
     */
    override fun take(count: Int): EntitySequence<XD> =
        if (count >= 0) {
            legacyTransactional {
                val iterable = source.take(count)
                object : EntitySequence<XD>(iterable, executor) {
                    // Limiting keeps the parent's singleton status, because the limit does not
                    // change which element a single match would be; a limit of 0 leaves none.
                    override fun isQueriedSingleton(): Boolean = count > 0 && this@EntitySequence.isQueriedSingleton()
                }
            }
        } else this

    override fun <P> select(transform: (XD) -> P): EntityTransformSequence<XD, P> =
        map(transform)

    override fun <P> map(transform: (XD) -> P): EntityTransformSequence<XD, P> =
        EntityTransformSequence(this, transform)

    override fun where(filter: (XD) -> Boolean): EntityFilterSequence<XD> =
        filter(filter)

    override fun filter(filter: (XD) -> Boolean): EntityFilterSequence<XD> =
        EntityFilterSequence(this, filter)

    open fun isEmpty(): Boolean =
        legacyTransactional { source.isEmpty }

    open fun isNotEmpty(): Boolean =
        !isEmpty()

    /**
     * The result is the intersection of the parsed query with the current source, so chained
     * queries narrow it further. The identity flag comes from the parsed builder, not from this
     * sequence.
     */
    override fun query(query: String?): EntitySequence<XD> {
        if (executor != null) {
            return legacyTransactional {
                val builder = executor.parse(query)
                EntitySequence(
                    builder.execute().intersect(source),
                    executor,
                    builder.isIdentityField())
            }
        } else {
            throw UnsupportedOperationException("Query is not supported")
        }
    }

    override fun orderBy(fieldName: String, asc: Boolean?): Sequence<XD> {
        if (executor != null) {
            return legacyTransactional {
                // Ordering keeps this sequence's executor and identity flag.
                EntitySequence(executor.orderBy(source, fieldName, asc), executor, identityFieldQuery)
            }
        } else {
            throw UnsupportedOperationException("Order by is not supported")
        }
    }

    override fun first(): XD? =
        legacyTransactional { source.firstOrNull() }

    override fun size(): Int =
        legacyTransactional { source.size() }

    override fun iterator(): Iterator<XD> {
        return sessionIterator(source.asSequence().asIterable())
    }

    /**
     * True only for a sequence flagged as an identity-field query whose source holds exactly one
     * entity, since singleOrNull is null for zero or several. The && skips opening the transaction
     * when the flag is false.
     */
    open fun isQueriedSingleton(): Boolean = identityFieldQuery && legacyTransactional {
        source.singleOrNull() != null
    }
}
