/*
 * Presents a stored permission entity through the Permission API as a read-only view. Each getter
 * opens its own legacyTransactional block and reads one field of the wrapped XdPermission, so
 * values are read on every access and never cached here.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission

class JetPassPermission(xd: XdPermission, container: JetPassDAOContainer) : JetPassUUIDItem<XdPermission>(xd, container), Permission {
    override val key: String
        get() = legacyTransactional {
            xd.key
        }

    /**
     * The linked service is wrapped with the container's service DAO; the result can be null, so
     * callers must handle a missing service.
     */
    override val service: Service?
        get() = legacyTransactional {
            wrapIfCanReadOrNull(xd.service, container.jetPassServiceDAO)
        }

    override val isGlobal: Boolean get() = legacyTransactional { xd.global }
    override val entityType: String? get() = legacyTransactional { xd.entityType }
    override val description: String? get() = legacyTransactional { xd.description }
    /**
     * The operation property is backed by the entity's operationType field.
     */
    override val operation: String? get() = legacyTransactional { xd.operationType }
    override val name: String get() = legacyTransactional { xd.name }
}
