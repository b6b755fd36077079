package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdDateTimeProp

/**
 * The audit events saved together from one flush; each [XdEvent] links to its set as `parent`.
 */
class XdEventSet(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdEventSet>()

    var timestamp by xdDateTimeProp()
}
