package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

/**
 * A former id of an entity that was merged or deleted into [parent], so that the old id can still
 * be recognised (as an alias) and its audit history found.
 */
class XdHistoryUUID(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdHistoryUUID>()

    var uuid by xdRequiredStringProp()

    /** Whether the old entity was merged into the parent or deleted in its favour. */
    var action by xdLink0_1(XdMergeAction)

    /** The same link as [action], under the name the personal-data export uses. */
    var mergeAction by xdLink0_1(XdMergeAction, dbName = "action")

    var parent: XdUUIDObject by xdParent(XdUUIDObject::history)
}
