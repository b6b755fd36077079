package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdNullableBooleanProp
import kotlinx.dnq.xdStringProp

/**
 * A stored certificate; an unset [disabled] counts as enabled.
 */
class XdCertificate(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdCertificate>()

    var name by xdStringProp()
    var disabled by xdNullableBooleanProp()
}
