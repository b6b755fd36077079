package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdConvertedProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A permission defined by a service (the server's own ones by the root service). A global
 * permission grants its right everywhere, wherever the role holding it is granted.
 */
class XdPermission(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdPermission>()

    var key by xdRequiredStringProp()

    /** The display name; empty until set. */
    var name: String by xdConvertedProp("", { it: String -> it }, { it: String -> it })
    var global by xdBooleanProp()

    /** The kind of entity the permission is about, e.g. "User". */
    var entityType by xdStringProp()
    var description by xdStringProp()
    var operationType by xdStringProp()
    var service: XdService by xdParent(XdService::permissions)

    /** The API id, i.e. [uuid]. */
    val id: String? get() = uuid
}
