/*
 * Adds create, update and delete to a read-only DAO over UUID entities. Each operation takes a
 * createNewTransaction flag, set to true by the shorter overloads, and runs its work through
 * daoTransaction. Create and update reject a null item with DataAccessException.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.MutableDAO
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.service.api.builtin.BuiltinOperation
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

abstract class JetPassMutableDAO<I : IdItem, XD : XdUUIDObject> : JetPassReadOnlyDAO<I, XD>, MutableDAO<I>,
        JetPassUpdatable<I, XD>, JetPassObservableDAO<I, XD> {
    constructor(container: JetPassDAOContainer) : super(container) {}

    public override fun create(item: I): I = create(item, true)

    public final override fun create(item: I?, createNewTransaction: Boolean): I {
        if (item != null) {
            return daoTransaction(container, createNewTransaction) {
                // The permission check runs before createEntity, so a denied create throws before
                // any entity is built.
                assertCreatable(item)
                doCreate(item)
            }
        } else {
            throw DataAccessException("Can't create null item")
        }
    }

    protected open fun doCreate(item: I): I {
        val xd = createEntity(item)
        updateEntity(xd, item)
        onEntityCreated(xd)
        // Pending changes are flushed before the entity is wrapped and returned.
        DnqUtils.getCurrentTransientSession().flush()
        return wrapEntity(xd)
    }

    /**
     * To be overriden by subclasses if control over the created entity is needed. Non-chain-friendly.
     */
    protected open fun onEntityCreated(xd: XD) {}

    public abstract fun canCreate(item: I?): Boolean

    public fun assertCreatable(item: I?) {
        if (!canCreate(item)) {
            throw createSecurityException(BuiltinOperation.CREATE, item)
        }
    }

    /**
     * The message is "Operation ", the operation, " for ", the entity presentation when item is
     * non-null, then "is not permitted". It is returned, not thrown.
     */
    public fun createSecurityException(operation: String, item: I?): DataAccessException {
        val messageBuilder = StringBuilder()
        messageBuilder.append("Operation ").append(operation).append(" for ")
        if (item != null) {
            appendSecurityExceptionEntityPresentation(item, messageBuilder)
        }
        messageBuilder.append("is not permitted")
        return SecurityViolationException(messageBuilder.toString())
    }

    public open override fun update(id: String, item: I?) = update(id, item, true)

    public open fun update(id: String, item: I?, createNewTransaction: Boolean) {
        if (item != null) {
            daoTransaction(container, createNewTransaction) {
                // The entity is resolved by id with canUpdate set, then updateEntity applies the
                // item's values.
                val xd = resolve(id, canUpdate = true)
                updateEntity(xd, item)
            }
            return
        } else {
            throw DataAccessException("Can't update null item")
        }
    }

    public open fun delete(id: String) = delete(id, null)

    public open fun delete(id: String, successor: String?) = delete(id, successor, true)

    public fun delete(id: String, successor: String?, createNewTransaction: Boolean) {
        daoTransaction(container, createNewTransaction) {
            // A successor is resolved only when an id is given; otherwise it stays null.
            val xd = checkDeletable(resolve(id), this)
            val successorXd = successor?.let { resolve(it, true) }
            deleteEntity(xd, successorXd)
        }
    }

    protected open fun deleteEntity(xd: XD, successor: XD?) {
        // With no successor given, getDefaultSuccessor is used, which is null unless overridden.
        xd.delete(successor ?: getDefaultSuccessor(), XdMergeAction.DELETE)
    }

    open fun getDefaultSuccessor(): XD? = null
}
