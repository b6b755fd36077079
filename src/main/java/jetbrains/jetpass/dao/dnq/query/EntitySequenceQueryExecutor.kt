/*
 * Translates a parsed filter expression into DNQ queries over one entity type. Boolean operators
 * become set operations on XdQuery. Field, hash and tuple leaves resolve through the supplied
 * ExecutableQueryContext, and text leaves resolve through the text processor. Context results that
 * come back null are replaced by an empty query, so the set operations receive a query rather than
 * null.
 */
package jetbrains.jetpass.dao.dnq.query

import jetbrains.gap.filter.query.context.execute.ExecutableQueryContext
import jetbrains.gap.filter.query.context.execute.UnknownFieldException
import jetbrains.gap.filter.query.execute.Executor
import jetbrains.jetpass.userManagement.persistence.text.processor.HubTextProcessor

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.union

class EntitySequenceQueryExecutor<XD : XdEntity>(
    entityType: XdEntityType<out XD>,
    private val queryContext: ExecutableQueryContext<XdQuery<XD>>
) : Executor<XdQuery<out XD>>() {
    /**
     * The type is narrowed from the out-projection so that all() and emptyQuery produce
     * XdQuery<XD> rather than a projected query.
     */
    @Suppress("UNCHECKED_CAST")
    private val entityType = entityType as XdEntityType<XD>

    /**
     * Negation is the complement within every entity of the type: with 10 entities and an operand
     * matching 3, the result holds the other 7.
     */
    override fun not(operand: XdQuery<out XD>) = entityType.all() exclude operand

    override fun and(left: XdQuery<out XD>, right: XdQuery<out XD>) = left intersect right

    override fun or(left: XdQuery<out XD>, right: XdQuery<out XD>) = left union right

    @Suppress("UNCHECKED_CAST")
    override fun field(name: String, value: String): XdQuery<XD> {
        val fieldNameContext = queryContext.getFieldNameContext()
        // A name the field-name context rejects fails the whole query with UnknownFieldException
        // instead of matching nothing.
        if (fieldNameContext.isValid(name)) {
            val fieldValueContext = fieldNameContext.getFieldValueContext(name)
            return nullAsEmpty(fieldValueContext.execute(value) as XdQuery<XD>?)
        } else throw UnknownFieldException(name)
    }

    @Suppress("UNCHECKED_CAST")
    override fun hashValue(value: String): XdQuery<XD> {
        return nullAsEmpty(queryContext.getHashValues().execute(value) as XdQuery<XD>?)
    }

    @Suppress("UNCHECKED_CAST")
    override fun range(name: String, from: String, to: String) = super.range(name, from, to) as XdQuery<XD>

    override fun text(value: String, phrase: Boolean): XdQuery<XD> {
        // The processor's flag is the inverse of phrase, so a phrase search passes false.
        return HubTextProcessor.get().find(entityType, value, !phrase)
    }

    @Suppress("UNCHECKED_CAST")
    override fun tuple(name: String, fields: List<Pair<String, String>>): XdQuery<XD> {
        val fieldNameContext = queryContext.getTupleNameContext().getFieldNameContext(name)
        return nullAsEmpty(fieldNameContext.execute(fields) as XdQuery<XD>?)
    }

    @Suppress("UNCHECKED_CAST")
    private fun nullAsEmpty(seq: XdQuery<out XD>?) = (seq ?: emptyQuery(entityType)) as XdQuery<XD>
}
