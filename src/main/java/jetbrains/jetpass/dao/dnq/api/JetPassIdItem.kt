/*
 * Wraps a persistent entity as an IdItem and keeps the DAO container used to open transactions.
 * Equality and hash code go to the wrapped entity inside transactional blocks, so two wrappers
 * around one entity are equal. Alias lookups query the history UUID records whose parent is that
 * entity.
 */
package jetbrains.jetpass.dao.dnq.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.impl.ListSequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Jackson leaves the entity and container out of serialized output.
 */
@JsonIgnoreProperties("xd", "container")
abstract class JetPassIdItem<XD : XdEntity> : IdItem {
    val xd: XD

    val container: JetPassDAOContainer

    public constructor(xd: XD, container: JetPassDAOContainer) : super() {
        this.xd = xd
        this.container = container
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JetPassIdItem<*>) {
            return false
        }
        // Same-instance and type checks run first; only then are the entities compared, inside a
        // new DAO transaction.
        return transaction {
            xd == other.xd
        }
    }

    override fun hashCode(): Int = legacyTransactional {
        xd.hashCode()
    }

    @Deprecated("")
    override fun getAliasIds(): ListSequence<String> = legacyTransactional {
        ListSequence(XdHistoryUUID.query(XdHistoryUUID::parent eq xd).asSequence()
                .map { it.uuid }.asIterable())
    }

    /**
     * Each history record is wrapped as JetPassAlias and collected with toList inside the block.
     */
    override fun getAliases(): ListSequence<JetPassAlias> = legacyTransactional {
        ListSequence(XdHistoryUUID.query(XdHistoryUUID::parent eq xd).asSequence()
                .map { JetPassAlias(it) }.toList())
    }

    /**
     * The flag is passed to daoTransaction together with this item's container.
     */
    protected fun <T> transaction(createNewTransaction: Boolean = true, eval: (TransientStoreSession) -> T): T {
        return daoTransaction(container, createNewTransaction, eval)
    }
}
