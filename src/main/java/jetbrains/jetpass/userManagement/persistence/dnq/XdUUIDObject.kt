package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dao.api.DataAccessException
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdRequiredStringProp

/**
 * An entity with a stable public id ([uuid]). When it is merged into or deleted in favour of
 * another entity, its uuid (and the aliases it had collected) stay reachable as [history] of
 * that successor.
 */
abstract class XdUUIDObject(entity: Entity) : XdEntity(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUUIDObject>()

    var uuid by xdRequiredStringProp(unique = true)

    /** Former ids of entities merged or deleted into this one. */
    val history: XdMutableQuery<XdHistoryUUID> by xdChildren0_N(XdHistoryUUID::parent)

    /** A short human-readable name for logs and messages. */
    open val presentation: String get() = uuid

    /**
     * Deletes the entity. With a [successor], what refers to this entity is moved to the successor
     * first (see [moveTo]) and this uuid is kept as an alias of the successor, marked with
     * [deleteMergePolicy]. An entity that is its own successor (a root: the guest, All Users, the
     * global project) is not deleted.
     */
    open fun delete(successor: XdUUIDObject?, deleteMergePolicy: XdMergeAction) {
        if (successor == this) throw DataAccessException("$presentation cannot be deleted")
        if (successor != null) {
            moveTo(successor, deleteMergePolicy)
            history.toList().forEach { it.parent = successor }
            val oldUuid = uuid
            XdHistoryUUID.new {
                uuid = oldUuid
                action = deleteMergePolicy
                parent = successor
            }
        }
        delete()
    }

    /**
     * Moves what refers to this entity onto [successor] before a delete with a successor. A
     * [XdMergeAction.MERGE] moves everything; a [XdMergeAction.DELETE] moves only what must not
     * be lost (owned items), never rights or memberships.
     */
    protected open fun moveTo(successor: XdUUIDObject, action: XdMergeAction) = moveTo(successor)

    /** Moves what refers to this entity onto [successor], whatever the action. */
    protected open fun moveTo(successor: XdUUIDObject) {}

    override fun toString() = "${javaClass.simpleName}[$presentation]"
}
