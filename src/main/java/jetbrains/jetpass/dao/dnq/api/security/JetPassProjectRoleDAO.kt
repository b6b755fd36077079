/*
 * Manages project roles, meaning a role granted to an authority holder inside one project. To
 * create one, the code resolves the referenced project and role through their own DAOs and checks
 * that both are readable. It then checks that the caller may create project roles in that project,
 * adds the pair to the holder and flushes the session. Lookup searches a holder's roles by id,
 * then by the project and role pair. Security messages describe an assignment by whichever
 * identifiers are available.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.FieldException
import jetbrains.jetpass.dao.api.UserFriendlySecurityViolationException
import jetbrains.jetpass.dao.api.security.ProjectRoleDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassObservableDAO
import jetbrains.jetpass.dao.dnq.api.JetPassReadOnlyDAO
import jetbrains.jetpass.dao.dnq.api.checkReadable
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

open class JetPassProjectRoleDAO(container: JetPassDAOContainer) : JetPassReadOnlyDAO<ProjectRole, XdProjectRole>(container), ProjectRoleDAO, JetPassObservableDAO<ProjectRole, XdProjectRole> {
    /**
     * Built-in permission key tested by assertCreatable; its resolved name appears in the
     * exception text and parameters.
     */
    val createProjectRolePermissionKey = BuiltinPermission.createProjectRolePermissionKey


    final override val security = JetPassProjectRoleSecurity()

    override val queryExecutor = QueryExecutor(XdProjectRole, security)


    override val entityType = XdProjectRole

    override val apiType = ProjectRole::class.java

    override fun wrapEntity(xd: XdProjectRole) = JetPassProjectRole(xd, container)

    override fun resolveOrNull(id: String) = XdProjectRole.resolve(id)

    /**
     * Flushes the current transient session right after persisting and before wrapping the new
     * entity for the caller.
     */
    fun doCreate(holder: XdAuthorityHolder, projectRole: ProjectRole): ProjectRole {
        val role = persist(holder, projectRole)
        DnqUtils.getCurrentTransientSession().flush()
        return wrapEntity(role)
    }

    fun doDelete(projectRoleID: String) {
        val xdProjectRole = resolve(projectRoleID, true, false, true)
        xdProjectRole.delete()
    }

    /**
     * When item or its project is null, or the project does not resolve, canCreate receives null.
     * The thrown exception carries a message key plus "action" and "project" parameters, and the
     * project name in both may be null.
     */
    fun assertCreatable(item: ProjectRole?) {
        val xdProject = item?.project?.let { resolveOrNull(it, container.jetPassProjectDAO) }
        if (!security.canCreate(xdProject)) {
            val permissionName = container.jetPassPermissionDAO.resolveHubPermission(createProjectRolePermissionKey).name
            val e = UserFriendlySecurityViolationException(
                    "no_add_role_permission_is_given",
                    "You have no permission [" + permissionName + "] in project [" + item?.project?.name + "]",
                    null)
            e.parameters = mapOf(
                    "action" to permissionName,
                    "project" to item?.project?.name)
            throw e
        }
    }

    /**
     * For the project and then the role, only the first non-null identifier is appended, in the
     * order name, key, id. For example, a project with no name but key ABC yields: in project with
     * key "ABC".
     */
    override fun appendSecurityExceptionEntityPresentation(item: ProjectRole, builder: StringBuilder) {
        super.appendSecurityExceptionEntityPresentation(item, builder)
        if (item.project != null) {
            if (item.project!!.name != null) {
                builder.append("in project named \"").append(item.project!!.name).append("\" ")
            } else if (item.project!!.key != null) {
                builder.append("in project with key \"").append(item.project!!.key).append("\" ")
            } else if (item.project!!.id != null) {
                builder.append("in project with id \"").append(item.project!!.id).append("\" ")
            }
        }
        if (item.role != null) {
            if (item.role!!.name != null) {
                builder.append("with role named \"").append(item.role!!.name).append("\" ")
            } else if (item.role!!.key != null) {
                builder.append("with role with key \"").append(item.role!!.key).append("\" ")
            } else if (item.role!!.id != null) {
                builder.append("with role with id \"").append(item.role!!.id).append("\" ")
            }
        }
    }

    /**
     * Unlike the overload taking a ProjectRole, this one appends all three identifiers of both the
     * project and the role unconditionally.
     */
    override fun appendSecurityExceptionEntityPresentation(xd: XdProjectRole, builder: StringBuilder) {
        super.appendSecurityExceptionEntityPresentation(xd, builder)
        builder.append("in project named \"").append(xd.project.name).append("\" ")
        builder.append("in project with key \"").append(xd.project.key).append("\" ")
        builder.append("in project with id \"").append(xd.project.uuid).append("\" ")
        builder.append("with role named \"").append(xd.role.name).append("\" ")
        builder.append("with role with key \"").append(xd.role.key).append("\" ")
        builder.append("with role with id \"").append(xd.role.uuid).append("\" ")
    }

    /**
     * Order matters: an unresolved project or role fails with a FieldException before the creation
     * permission is checked. assertCreatable then resolves the project a second time.
     */
    protected fun persist(holder: XdAuthorityHolder, projectRole: ProjectRole?): XdProjectRole {
        if (projectRole == null) {
            throw IllegalArgumentException("ProjectRole is required")
        }
        val project = projectFromItemSecured(projectRole)
        val role = roleFromItemSecured(projectRole)
        assertCreatable(projectRole)
        return holder.addRole(project, role)
    }

    /**
     * Returns the underlying entity, not a wrapper, and returns null if nothing matches.
     */
    fun resolveOrNull(item: ProjectRole?): Entity? {
        if (item == null) {
            return null
        }
        val holder = resolveRoleHolder(item)
        // With no holder, only the item's id can be used, resolved across all project roles.
        return if (holder != null) {
            // Look up by id first, then fall back to the project and role pair
            val byId: XdProjectRole? = if (item.id != null) {
                holder.roles.firstOrNull(XdProjectRole::uuid eq item.id)
            } else null
            // The pair search runs only when both the project and the role resolve; if either is
            // missing, the result is null.
            val projectRole: XdProjectRole? = byId ?: run {
                val project = resolveProject(item)
                val role = resolveRole(item)
                if (project != null && role != null) {
                    holder.roles.firstOrNull(
                            (XdProjectRole::project eq project) and (XdProjectRole::role eq role)
                    )
                } else null
            }
            projectRole?.entity
        } else {
            item.id?.let { resolveOrNull(it) }?.entity
        }
    }

    /**
     * Defaults to null, so unless a subclass overrides this, resolveOrNull(item) always takes the
     * id-only branch.
     */
    protected open fun resolveRoleHolder(item: ProjectRole): XdAuthorityHolder? = null

    protected fun resolveProject(item: ProjectRole): XdProject? {
        return item.project?.let { resolveOrNull(it, container.jetPassProjectDAO) }
    }

    /**
     * Returns the project only if it resolves and passes checkReadable. Otherwise it throws an
     * "unresolved" FieldException naming the project field.
     */
    private fun projectFromItemSecured(item: ProjectRole): XdProject {
        val project = resolveProject(item)
        if (project != null) {
            return checkReadable(project, container.jetPassProjectDAO)
        }
        throw FieldException("unresolved", ProjectRole::class.java.simpleName, "project")
    }

    protected fun resolveRole(item: ProjectRole): XdRole? {
        return item.role?.let { resolveOrNull(it, container.jetPassRoleDAO) }
    }


    /**
     * Same contract as projectFromItemSecured, applied to the role field through the role DAO.
     */
    protected fun roleFromItemSecured(item: ProjectRole): XdRole {
        val role = resolveRole(item)
        if (role != null) {
            return checkReadable(role, container.jetPassRoleDAO)
        }
        throw FieldException("unresolved", ProjectRole::class.java.simpleName, "role")
    }
}
