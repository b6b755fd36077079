/*
 * Stores roles through the named mutable DAO and wraps each role entity in a JetPassRole.
 * Permission changes go through updateRole, which opens a container transaction, resolves the role
 * by id and runs a callback on it, so the lookup and the change share one transaction. Permissions
 * are found through the container's permission DAO. Service-level permission operations and role
 * merging are not supported and throw.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.security.RoleDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import kotlinx.dnq.query.eq
import kotlinx.dnq.util.isDefined

abstract class JetPassBaseRoleDAO<XD: XdBaseRole>(container: JetPassDAOContainer) : JetPassNamedMutableDAO<Role, XD>(container), RoleDAO {
    override val apiType: Class<Role> = Role::class.java

    override fun wrapEntity(xd: XD): JetPassRole = JetPassRole(xd, container)

    @Deprecated("")
    override fun addPermission(roleId: String, permissionId: String) {
        updateRole(roleId) { role ->
            role.permissions.add(findPermissionById(permissionId))
        }
    }

    @Deprecated("")
    override fun removePermission(roleId: String, permissionId: String) {
        updateRole(roleId) { role ->
            role.permissions.remove(findPermissionById(permissionId))
        }
    }

    override fun addPermission(role: Role, permission: Permission): Permission {
        // A role without an id fails with EmptyFieldException before any transaction starts. The
        // added permission is returned wrapped for the caller.
        return updateRole(role.id ?: throw EmptyFieldException(Role::class.java.simpleName, "id")) { xdRole ->
            val permissionDAO = container.jetPassPermissionDAO
            val xdPermission = permissionDAO.resolve(permission, true)
            xdRole.permissions.add(xdPermission)
            xdPermission.wrap(permissionDAO)
        }
    }

    override fun removePermission(role: Role, permission: Permission) {
        updateRole(role.id ?: throw EmptyFieldException(Role::class.java.simpleName, "id")) { xdRole ->
            val permissionDAO = container.jetPassPermissionDAO
            val xdPermission = permissionDAO.resolve(permission, true)
            xdRole.permissions.remove(xdPermission)
        }
    }

    override fun removeServicePermissions(roleId: String, serviceId: String) {
        throw UnsupportedOperationException()
    }

    override fun addServicePermissions(roleId: String, serviceID: String) {
        throw UnsupportedOperationException()
    }

    override fun resetPermissions(roleId: String, serviceID: String?) {
        throw UnsupportedOperationException()
    }

    override fun merge(roles: Iterable<Role>, key: String?, name: String?, description: String?): Role {
        throw UnsupportedOperationException()
    }

    /**
     * Returns whatever the callback computes inside the transaction, so callers can hand back
     * values built from the resolved role.
     */
    protected fun <V> updateRole(roleId: String, update: (XD) -> V): V {
        return container.daoTransaction {
            val xdRole = resolve(roleId, true, true)
            update(xdRole)
        }
    }

    protected fun findPermissionById(id: String): XdPermission =
            container.jetPassPermissionDAO.resolve(id, true)

    /**
     * Open so subclasses can change how incoming permissions map to entities. A null result is
     * skipped by updateEntity.
     */
    protected open fun resolvePermission(permission: Permission): XdPermission? =
            container.jetPassPermissionDAO.resolve(permission, true)

    override fun updateEntity(xd: XD, item: Role) {
        // A field is written only when the incoming value is non-null and the stored value is
        // unset or different. A null field in the item leaves the stored value untouched.
        item.key?.let { key -> if (!xd.isDefined(XdBaseRole::key) || key != xd.key) xd.key = key }
        item.name?.let { name -> if (!xd.isDefined(XdBaseRole::name) || name != xd.name) xd.name = name }
        // An empty description is stored as null
        item.description?.let { description -> if (!xd.isDefined(XdBaseRole::description) || description != xd.description) xd.description = if(description.isEmpty()) null else description }

        // Permissions are only added here, never removed, so the item's list extends the stored
        // set. A null list skips this step, and entries that resolve to null are dropped.
        item.permissions?.mapNotNull { resolvePermission(it) }?.forEach { xd.permissions.add(it) }
    }

    /**
     * Name lookups match roles by exact name equality.
     */
    override fun nameFilter(name: String): NodeBase = (XdBaseRole::name).eq(name)
}
