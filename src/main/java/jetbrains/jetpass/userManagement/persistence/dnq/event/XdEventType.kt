package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.xdRequiredStringProp

/**
 * What an audit event records: an entity was created, updated or removed.
 */
class XdEventType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdEventType>() {
        val CREATE by enumField { displayName = "Create" }
        val UPDATE by enumField { displayName = "Update" }
        val REMOVE by enumField { displayName = "Remove" }
    }

    var displayName by xdRequiredStringProp()
}
