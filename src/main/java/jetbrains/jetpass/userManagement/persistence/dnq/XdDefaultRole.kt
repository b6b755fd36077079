package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdParent

/**
 * A role a service defines for itself, with permissions of that service; roles with the same key
 * are reset to it (see resetPermissions).
 */
class XdDefaultRole(entity: Entity) : XdRole(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdDefaultRole>() {
        /** A new default role of [service]; a null or blank key or name is left unset. */
        fun new(service: XdService, key: String?, name: String?): XdDefaultRole = new {
            key?.takeIf { it.isNotBlank() }?.let { this.key = it }
            name?.takeIf { it.isNotBlank() }?.let { this.name = it }
            service.defaultRoles.add(this)
        }
    }

    var service: XdService by xdParent(XdService::defaultRoles)

    /** The API id, i.e. [uuid]. */
    val id: String? get() = uuid
}
