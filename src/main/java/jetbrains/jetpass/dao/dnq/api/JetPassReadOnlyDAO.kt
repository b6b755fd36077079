/*
 * Read-only base DAO over a DNQ entity type. Subclasses map ids to entities (resolveOrNull) and
 * entities to API items (wrapEntity), and supply the security, query executor and API type.
 * Lookups run in legacyTransactional blocks, apply optional read, update or delete checks, and
 * report missing entities with ItemNotFoundException named by apiType's simple name. It also
 * formats entity descriptions for security errors and forwards query-assist evaluation to
 * queryExecutor.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.gap.filter.query.FilterQuery
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.DAO
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.security.Security
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dao.query.QueryAssistProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

import mu.KLogger
import mu.KotlinLogging

abstract class JetPassReadOnlyDAO<I : IdItem, XD : XdEntity>(val container: JetPassDAOContainer) : DAO<I>, QueryAssistProvider {

    protected val logger: KLogger = KotlinLogging.logger { }

    abstract val entityType: XdEntityType<XD>

    abstract val apiType: Class<out I>

    abstract val queryExecutor: QueryExecutor<XD>

    abstract val security: Security<XD>

    override fun getAllItems(): Sequence<I> = legacyTransactional {
        entityType.all().toSequence(this)
    }

    /**
     * A null id gives null without opening a transaction. An existing entity that fails
     * canReadOrNull also gives null, so the result is the same for unreadable and missing
     * entities.
     */
    override fun get(id: String?): I? =
            id?.let {
                legacyTransactional {
                    resolveOrNull(id)?.canReadOrNull(this)?.wrap(this)
                }
            }

    override fun getNotNull(id: String?): I = get(id) ?: throw ItemNotFoundException(apiType.simpleName, id)

    abstract fun wrapEntity(xd: XD): I

    abstract fun resolveOrNull(id: String): XD?

    fun resolve(id: String, canRead: Boolean = false, canUpdate: Boolean = false, canDelete: Boolean = false): XD {
        // Checks run only for the flags that are set, in read, update, delete order. With all
        // defaults the entity is returned unchecked.
        val xd = resolveOrNull(id) ?: throw ItemNotFoundException(apiType.simpleName, id)
        if (canRead) xd.checkReadable(this)
        if (canUpdate) xd.checkUpdatable(this)
        if (canDelete) xd.checkDeletable(this)
        return xd
    }

    /**
     * Items without an id resolve to null instead of throwing.
     */
    open fun resolveOrNull(item: I): XD? = item.id?.let { resolveOrNull(it) }

    fun resolve(item: I, canRead: Boolean = false, canUpdate: Boolean = false): XD {
        val xd = resolveOrNull(item) ?: throw ItemNotFoundException(apiType.simpleName, item.id)
        if (canRead) xd.checkReadable(this)
        if (canUpdate) xd.checkUpdatable(this)
        return xd
    }

    @Deprecated("")
    protected open fun appendSecurityExceptionEntityPresentation(item: I, builder: StringBuilder) {
        builder.append(container.getAPIType(entityType.entityType)).append(' ')
        if (item.id != null) {
            builder.append("with id \"").append(item.id).append("\" ")
        }
    }

    open fun appendSecurityExceptionEntityPresentation(xd: XD, builder: StringBuilder) {
        builder.append(container.getAPIType(entityType.entityType)).append(' ')
        // Unlike the deprecated item overload, the id is always written, taken from
        // wrapEntity(xd).
        builder.append("with id \"").append(wrapEntity(xd).id).append("\" ")
    }

    fun <T> evalTransaction(eval: TransientStoreSession.() -> T): T = container.daoTransaction(true, eval)

    override fun <T> evalWithQueryAssist(query: String, eval: FilterQuery.() -> T) : T {
        return queryExecutor.evalWithQueryAssist(query, eval)
    }
}
