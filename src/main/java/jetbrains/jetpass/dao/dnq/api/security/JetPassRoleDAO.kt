/*
 * Manages persisted roles (XdRole) for the DAO layer. A role is looked up by the base resolution
 * first, then by key, then by name. Permission edits run through updateRole with a service
 * resolved by id, and merges run in one DAO transaction that always keeps the protected role if
 * one is present. Deletion first checks the project roles that point at the role.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.permissionCache.PermissionConstraints
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.userManagement.persistence.resetPermissions
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.removeAll

class JetPassRoleDAO(container: JetPassDAOContainer) : JetPassBaseRoleDAO<XdRole>(container) {

    override val entityType = XdRole
    override val security = JetPassRoleSecurity()

    override val queryExecutor: QueryExecutor<XdRole> = QueryExecutor(entityType, security)

    override fun resolveOrNull(id: String) = entityType.resolve(id)

    override fun canCreate(item: Role?) = security.canCreate()

    override fun createEntity(item: Role) = entityType.new(item.key, item.name)

    /**
     * The first match wins: the base lookup, then the first role with an equal key, then the first
     * with an equal name. A Role whose key and name are both null and that the base lookup cannot
     * find gives null.
     */
    override fun resolveOrNull(item: Role): XdRole? =
        super.resolveOrNull(item) ?:
        item.key?.let { key -> XdRole.all().firstOrNull(XdRole::key eq key) } ?:
        item.name?.let { name -> XdRole.all().firstOrNull(XdRole::name eq name) }

    /**
     * A non-null serviceID resets only the permissions tied to that service. A null serviceID
     * resets all of the role's permissions.
     */
    override fun resetPermissions(roleId: String, serviceID: String?) {
        updateRole(roleId) { role ->
            if (serviceID != null) {
                val service = container.jetPassServiceDAO.resolve(serviceID)
                role.resetPermissions(service)
            } else {
                role.resetPermissions()
            }
        }
    }

    /**
     * Adds the resolved service's whole permission set to the role. apply only exposes the
     * service's permissions, and its return value is not used.
     */
    override fun addServicePermissions(roleId: String, serviceID: String) {
        updateRole(roleId) { role ->
            container.jetPassServiceDAO.resolve(serviceID).apply {
                role.permissions.addAll(permissions)
            }
        }
    }

    /**
     * Mirrors addServicePermissions, removing every permission of the resolved service from the
     * role.
     */
    override fun removeServicePermissions(roleId: String, serviceId: String) {
        updateRole(roleId) { role ->
            container.jetPassServiceDAO.resolve(serviceId).apply {
                role.permissions.removeAll(permissions)
            }
        }
    }

    override fun merge(roles: Iterable<Role>, key: String?, name: String?, description: String?): Role {
        return container.daoTransaction {
            val xdRoles: List<XdRole> = roles.map {
                // Every input role must carry an id. A single missing id aborts the whole merge
                // with EmptyFieldException before any role is changed.
                val roleId = it.id ?: throw EmptyFieldException(Role::class.java.simpleName, "id")
                resolve(roleId, true, true)
            }
            // checks that list contains at most one protected role
            val protectedRoles = xdRoles.filter { XdRole.PROTECTED_TEAM_ROLE_KEYS.contains(it.key) }
            // Two or more roles with keys in PROTECTED_TEAM_ROLE_KEYS are rejected, because at
            // most one of them can be the surviving role.
            if (protectedRoles.size > 1) {
                throw DataAccessException(
                    "Cannot merge immutable roles: ${protectedRoles.joinToString { it.key.toString() }}"
                )
            }
            // put in role to stay always the protected role (if there is one)
            val (roleToStay, rolesToGo) = if (protectedRoles.size == 1) {
                val protectedRole = protectedRoles.single()
                protectedRole to (xdRoles.filter { it != protectedRole })
            } else {
                xdRoles.firstOrNull() to xdRoles.drop(1)
            }
            // roleToStay is null only when the input is empty, so an empty iterable ends in this
            // exception.
            if (roleToStay != null) {
                roleToStay.merge(rolesToGo, key, name, description)
                wrapEntity(roleToStay)
            } else {
                throw DataAccessException("Cannot merge empty list of roles")
            }
        }
    }

    override fun deleteEntity(xd: XdRole, successor: XdRole?) {
        // The project roles that reference this role must pass the deletability check before the
        // base deletion runs. A failed assertion leaves the role in place.
        val projectRoles = XdProjectRole.query(XdProjectRole::role eq xd)
        PermissionConstraints.assertProjectRolesDeletable(container, projectRoles)
        super.deleteEntity(xd, successor)
    }
}
