package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.security.PermissionDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.checkUpdatable
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * Permissions are declared by services; their keys are unique within a service only.
 */
open class JetPassPermissionDAO(
    container: JetPassDAOContainer,
    final override val security: JetPassPermissionSecurity = JetPassPermissionSecurity()
) : JetPassMutableDAO<Permission, XdPermission>(container), PermissionDAO {

    override val entityType = XdPermission

    override val apiType: Class<Permission> = Permission::class.java

    override val queryExecutor = QueryExecutor(entityType, security)

    override fun wrapEntity(xd: XdPermission) = JetPassPermission(xd, container)

    override fun resolveOrNull(id: String): XdPermission? = entityType.resolve(id)

    /**
     * Within a resolvable service the id is tried first, then the key; otherwise the id alone.
     */
    override fun resolveOrNull(item: Permission): XdPermission? {
        val service = resolveService(item) ?: return super.resolveOrNull(item)
        return service.permissions.firstOrNull(XdPermission::uuid eq item.id)
            ?: service.permissions.firstOrNull(XdPermission::key eq item.key)
    }

    override fun canCreate(item: Permission?): Boolean = security.canCreate(resolveService(item))

    override fun createEntity(item: Permission): XdPermission {
        val service = resolveService(item) ?: throw EmptyFieldException(Permission::class.java.simpleName, "service")
        return XdPermission.new { key = item.key }.also { service.permissions.add(it) }
    }

    /**
     * Only values that differ are written, and each change needs update rights on the service.
     */
    override fun updateEntity(xd: XdPermission, item: Permission) {
        fun <T> change(current: T, value: T, set: (T) -> Unit) {
            if (value != current) {
                xd.service.checkUpdatable(container.jetPassServiceDAO)
                set(value)
            }
        }
        change(xd.key, item.key) { xd.key = it }
        change(xd.name, item.name) { xd.name = it }
        change(xd.global, item.isGlobal) { xd.global = it }
        // A null field leaves the stored value; an empty description clears it.
        item.entityType?.let { value -> change(xd.entityType, value) { xd.entityType = it } }
        item.description?.let { value -> change(xd.description, value.ifEmpty { null }) { xd.description = it } }
        item.operation?.let { value -> change(xd.operationType, value) { xd.operationType = it } }
    }

    open fun resolveService(permission: Permission?): XdService? =
        permission?.service?.let { container.jetPassServiceDAO.resolveOrNull(it) }

    /**
     * Every service's permission with the key, as far as the caller may read it.
     */
    override fun getByKey(key: String): Sequence<Permission> = legacyTransactional {
        XdPermission.query(XdPermission::key eq key).toSequence(this)
    }

    /**
     * The server's own permission with the key, read without security checks; it names the
     * permission in messages and identifies it in the permission cache.
     */
    fun resolveHubPermission(key: String): Permission = legacyTransactional {
        val withKey = XdPermission.query(XdPermission::key eq key)
        val xd = withKey.firstOrNull(XdPermission::service eq XdRoots.rootService) ?: withKey.firstOrNull()
            ?: throw ItemNotFoundException(Permission::class.java.simpleName, key)
        wrapEntity(xd)
    }
}
