package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A named set of permissions. Granted to users, groups and teams in a project through
 * [XdProjectRole]s.
 */
abstract class XdBaseRole(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdEntityType<XdBaseRole>()

    var key by xdRequiredStringProp()
    var name by xdRequiredStringProp()
    var description by xdStringProp()
    val permissions by xdLink0_N(XdPermission)

    /** The name, as shown in messages ("revoke role Developer in project ..."). */
    override fun toString(): String = try {
        name
    } catch (e: RuntimeException) {
        super.toString()
    }
}
