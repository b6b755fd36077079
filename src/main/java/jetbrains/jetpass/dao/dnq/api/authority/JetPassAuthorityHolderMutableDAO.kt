package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

/**
 * Base of the DAOs of users, groups, teams and services: granting and revoking project roles, and
 * asking the permission cache what a holder may do.
 */
abstract class JetPassAuthorityHolderMutableDAO<I : AuthorityHolder, XD : XdAuthorityHolder>(container: JetPassDAOContainer) :
    JetPassNamedMutableDAO<I, XD>(container) {

    abstract fun getPermissionQuery(authorityHolderId: String): PermissionQuery

    /**
     * Grants the role in the project. A role the holder already has in that project is returned as
     * it is, so granting twice leaves one assignment.
     */
    open fun addRole(authorityHolderId: String, projectRole: ProjectRole): ProjectRole = container.daoTransaction {
        val holder = resolve(authorityHolderId, canRead = true)
        val projectRoleDAO = container.jetPassProjectRoleDAO
        heldRole(holder, projectRole)?.let { projectRoleDAO.wrapEntity(it) } ?: projectRoleDAO.doCreate(holder, projectRole)
    }

    /**
     * Only an assignment of this holder can be removed through it.
     */
    open fun removeRole(authorityHolderID: String, projectRoleID: String) {
        container.daoTransaction {
            val holder = resolve(authorityHolderID, canRead = true)
            holder.roles.firstOrNull(XdProjectRole::uuid eq projectRoleID)
                ?: throw ItemNotFoundException(ProjectRole::class.java.simpleName, projectRoleID)
            container.jetPassProjectRoleDAO.doDelete(projectRoleID)
        }
    }

    /**
     * Whether the holder has the permission for the resource: in its project, or globally for a
     * resource outside projects. A null permission is never held.
     */
    fun hasPermission(authorityHolderId: String, permission: Permission?, resource: Resource?): Boolean =
        hasPermission(authorityHolderId, permission, resource?.project)

    /**
     * Whether the holder has the permission in the project; a global grant counts for every
     * project, and with no project only a global grant counts.
     */
    fun hasPermission(authorityHolderId: String, permission: Permission?, project: Project?): Boolean {
        if (permission == null) return false
        val scope = getPermissionQuery(authorityHolderId).withPermission(permission.id)
        return scope.canAccessGlobal() || project != null && scope.toProject(project.id).canAccess()
    }

    /**
     * Grants the project roles the item lists that the holder does not have yet. The
     * holder-specific fields are written by the subclasses.
     */
    override fun updateEntity(xd: XD, item: I) {
        item.projectRoles?.forEach { projectRole ->
            if (projectRole != null && heldRole(xd, projectRole) == null) {
                container.jetPassProjectRoleDAO.doCreate(xd, projectRole)
            }
        }
    }

    private fun heldRole(holder: XD, projectRole: ProjectRole): XdProjectRole? {
        val project = projectRole.project?.let { container.jetPassProjectDAO.resolveOrNull(it) } ?: return null
        val role = projectRole.role?.let { container.jetPassRoleDAO.resolveOrNull(it) } ?: return null
        return holder.roles.firstOrNull((XdProjectRole::project eq project) and (XdProjectRole::role eq role))
    }
}
