package jetbrains.jetpass.dao.dnq.query

import jetbrains.gap.filter.query.FilterQuery
import jetbrains.gap.filter.query.QueryNode
import jetbrains.gap.filter.query.context.execute.ExecutableQueryContext
import jetbrains.gap.filter.query.context.execute.FieldNameContext
import jetbrains.gap.filter.query.context.execute.TupleContext
import jetbrains.gap.filter.query.context.execute.TupleNameContext
import jetbrains.gap.filter.query.context.execute.UnknownFieldException
import jetbrains.gap.filter.query.context.execute.ValueContext
import jetbrains.gap.filter.query.parseQuery
import jetbrains.jetpass.dao.dnq.api.security.Security
import jetbrains.jetpass.dao.dnq.query.executorBundle.XdFieldExecutorBundle
import jetbrains.jetpass.dao.dnq.query.executorBundle.entityClassOf
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.sortedBy
import kotlin.reflect.full.memberProperties

/**
 * Runs filter queries and sorts over [root], using the field executor bundles registered for that
 * entity type. It does no database work until a query runs, so it can be built while the DAO
 * container is still being constructed; the bundles arrive later.
 */
open class QueryExecutor<XD : XdEntity>(val root: XdEntityType<XD>, val security: Security<XD>) {

    /**
     * All bundles known to the server; only those for [root]'s entity type are used.
     */
    var fieldExecutorBundles: List<XdFieldExecutorBundle<*>> = emptyList()

    @Suppress("UNCHECKED_CAST")
    private val bundles: List<XdFieldExecutorBundle<XD>>
        get() = fieldExecutorBundles.filter { it.entityType.entityType == root.entityType } as List<XdFieldExecutorBundle<XD>>

    /**
     * A null or blank query selects every entity of [root]. Parse errors are thrown here.
     */
    fun parse(query: String?): ParsedQuery = ParsedQuery(parseQuery(query))

    /**
     * Sorts by a registered sort; a field without one falls back to the entity property of that
     * name (teams, projects and roles have no bundle of their own).
     */
    fun orderBy(source: XdQuery<XD>, fieldName: String, asc: Boolean?): XdQuery<XD> {
        bundles.firstNotNullOfOrNull { it.sorts[fieldName] }?.let { return it.sort(source, asc) }
        val property = entityClassOf(root).memberProperties.firstOrNull { it.name == fieldName }
                ?: throw UnknownFieldException(fieldName)
        return source.sortedBy(property, asc ?: true)
    }

    fun <T> evalWithQueryAssist(query: String, eval: FilterQuery.() -> T): T = FilterQuery(query).eval()

    inner class ParsedQuery(private val node: QueryNode?) {
        @Suppress("UNCHECKED_CAST")
        fun execute(): XdQuery<XD> =
                node?.let { EntitySequenceQueryExecutor(root, Context(bundles)).execute(it) as XdQuery<XD> } ?: root.all()

        /**
         * True for a single positive `field: value` term on one of the identity fields, e.g.
         * `login: admin`; such a query is expected to find at most one entity.
         */
        fun isIdentityField(): Boolean = node is QueryNode.Field && bundles.any { node.name in it.identityFields }
    }

    /**
     * Several registrations may share a field name; the first whose value pattern accepts the
     * value runs. A hash value is tried against the primary fields in their order.
     */
    private class Context<XD : XdEntity>(private val bundles: List<XdFieldExecutorBundle<XD>>) : ExecutableQueryContext<XdQuery<XD>> {
        override fun getFieldNameContext() = object : FieldNameContext<XdQuery<XD>> {
            override fun isValid(name: String) = bundles.any { it.hasField(name) }

            override fun getFieldValueContext(name: String) = ValueContext { value ->
                bundles.firstNotNullOfOrNull { it.executeField(name, value) }
            }
        }

        override fun getHashValues() = ValueContext { value ->
            bundles.firstNotNullOfOrNull { bundle ->
                bundle.primaryFields.firstNotNullOfOrNull { bundle.executeField(it, value) }
            }
        }

        override fun getTupleNameContext() = TupleNameContext { name ->
            if (bundles.none { it.hasTuple(name) }) throw UnknownFieldException(name)
            TupleContext { fields ->
                bundles.firstNotNullOfOrNull { it.executeTuple(name, fields) }
            }
        }
    }
}
