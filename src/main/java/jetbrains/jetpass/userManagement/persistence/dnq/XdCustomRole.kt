package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntityType

/**
 * A role whose permissions are edited by administrators: every [XdRole], the default roles of
 * services included.
 */
abstract class XdCustomRole(entity: Entity) : XdBaseRole(entity) {
    companion object : XdEntityType<XdCustomRole>()
}
