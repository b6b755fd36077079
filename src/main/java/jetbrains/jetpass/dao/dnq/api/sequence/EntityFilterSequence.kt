/*
 * Filters entities in memory through FilterSequence, but wraps the inherited iterator in
 * EntitySequence.sessionIterator, so iteration is lazy inside an open session and otherwise
 * materialized within a temporary transaction.
 */
package jetbrains.jetpass.dao.dnq.api.sequence

import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.FilterSequence
import kotlinx.dnq.XdEntity

class EntityFilterSequence<XD : XdEntity>(input: Sequence<XD>, filter: (XD) -> Boolean) :
    FilterSequence<XD>(input, filter) {
    override fun iterator(): Iterator<XD> {
        return EntitySequence.sessionIterator(object : Iterable<XD> {
            override fun iterator(): Iterator<XD> {
                return superIterator()
            }
        })
    }

    private fun superIterator() = super<FilterSequence>.iterator()
}
