/*
 * Data-access object for projects: it resolves ids to XdProject entities, wraps them as
 * JetPassProject, and runs every public operation inside daoTransaction against the shared
 * container. Creation makes the current user the owner, and updates are partial, so only non-null
 * fields of the incoming Project are written. The global root project is kept as the survivor of
 * merges and guarded against key and archive changes. Team operations combine project roles, the
 * project's team and per-principal roles so that members get the requested role either through the
 * team or directly.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Team
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.api.security.ProjectDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassAuthorityHolderMutableDAO
import jetbrains.jetpass.dao.dnq.api.permissionCache.PermissionConstraints
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.pojo.api.security.ProjectRoleImpl
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.fromDataURI
import jetbrains.jetpass.userManagement.persistence.toDataURI
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.merge
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.sequence.impl.IterableSequence
import kotlin.collections.firstOrNull
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.util.isDefined
import mu.KLogging

private val permissionCache: PermissionCache by SpringUtils.bean()
/**
 * createEntity reads the current API principal from it, updateEntity the persistent one.
 */
private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()

class JetPassProjectDAO(container: JetPassDAOContainer) : JetPassNamedMutableDAO<Project, XdProject>(container), ProjectDAO {
    override val entityType = XdProject

    override val apiType = Project::class.java

    override val security = JetPassProjectSecurity()

    override val queryExecutor: QueryExecutor<XdProject> = QueryExecutor(entityType, security)

    // Plain listing hides archived projects; only the overload with withArchived = true returns
    // them.
    override fun getAllItems(): Sequence<Project> {
        return getAllItems(false)
    }

    fun getAllItems(withArchived: Boolean): Sequence<Project> =
            super.getAllItems().run {
                if (withArchived) this else query(QUERY_NOT_ARCHIVED)
            }

    override fun getDefaultSuccessor() = XdRoots.globalProject

    override fun wrapEntity(xd: XdProject) = JetPassProject(xd, container)

    override fun resolveOrNull(id: String) = XdProject.resolve(id)

    // Yields null instead of failing when the caller may not read the global project.
    val global: Project?
        get() = daoTransaction(container) {
            XdRoots.globalProject.wrapIfCanReadOrNull(this@JetPassProjectDAO)
        }

    override fun nameFilter(name: String): NodeBase = XdProject::name eq name

    fun addResource(projectID: String, resourceID: String) = updateProject(projectID, resourceID, true)

    fun removeResource(projectID: String, resourceID: String) = updateProject(projectID, resourceID, false)

    // Both ids are resolved with canRead = true before the relation changes; add = true attaches
    // the resource, false detaches it.
    private fun updateProject(projectID: String, resourceID: String, add: Boolean) {
        daoTransaction(container) {
            val project = resolve(projectID, canRead = true)
            val resourceDAO = container.jetPassResourceDAO
            val resource = resourceDAO.resolve(resourceID, canRead = true)
            if (add) {
                project.resources.add(resource)
            } else {
                project.resources.remove(resource)
            }
        }
    }

    // Every project must carry an id, otherwise EmptyFieldException is thrown, and a given owner
    // must resolve to a stored user. With input [A, global, B] the global project stays and A and
    // B are folded into it; without the global project the first entry stays. The key, name,
    // description, archived and owner values are applied to the survivor by the entity-level
    // merge.
    fun merge(projects: Iterable<Project>,
              key: String?, name: String?, description: String?, archived: Boolean?,
              owner: User?): Project = daoTransaction(container) {
        val globalProject = XdRoots.globalProject
        val xdProjects = projects.map {
            resolve(it.id ?: throw EmptyFieldException(Project::class.java.simpleName, "id"), canRead = true)
        }
        // A null owner is passed on as null; an owner that does not resolve to an XdUser aborts
        // the whole merge.
        val xdOwner = owner?.let {
            container.jetPassUserDAO.resolve(it, true) as? XdUser
                    ?: throw DataAccessException("New project owner is not supposed to be a guest")
        }
        // The global project always survives a merge
        val toStay = xdProjects.find { it == globalProject } ?: xdProjects.firstOrNull()
        if (toStay != null) {
            val toGo = xdProjects.filter { it != toStay }
            toStay.merge(toGo, key, name, description, archived, xdOwner)
            wrapEntity(toStay)
        } else {
            throw DataAccessException("Can't merge empty list of projects")
        }
    }

    // The decision ignores the item and depends only on the security object.
    override fun canCreate(item: Project?) =
            security.canCreate()

    // If the current principal is a User, it becomes the owner and the project is added to its
    // favorites; if that user resolves to a non-XdUser, creation fails. Other principals leave the
    // owner unset.
    override fun createEntity(item: Project) = XdProject.new(item.id, item.key, item.name).also { project ->
        (hubPrincipalManager.currentPrincipal as? User)?.run {
            val user = container.jetPassUserDAO.resolve(id) as? XdUser
                    ?: throw SecurityViolationException("Guest users are not allowed to create projects")
            user.favoriteProjects.add(project)
            project.owner = user
        }
    }

    // A field left null on item is not touched; a value is written only when the stored field is
    // undefined or differs. Changing key or archived on the global project throws
    // DataWriteException, while name, description, icon, owner, team and dashboard are not
    // guarded.
    override fun updateEntity(xd: XdProject, item: Project) {
        val isGlobal = xd == XdRoots.globalProject
        // Deferred so the check runs only when a guarded field actually changes: resending the
        // global project's current key passes.
        val isNotGlobal: () -> Unit = { assertNotGlobal(isGlobal) }

        item.key?.let {
            if (!xd.isDefined(XdProject::key) || it != xd.key) {
                isNotGlobal.invoke()
                xd.key = it
            }
        }
        item.name?.let {
            if (!xd.isDefined(XdProject::name) || it != xd.name) {
                xd.name = it
            }
        }
        item.description?.let {
            if (!xd.isDefined(XdProject::description) || it != xd.description) {
                // An empty description clears the stored value to null.
                xd.description = it.ifEmpty { null }
            }
        }
        // iconUrl and icon go through identical steps; if both are set, icon is processed second
        // and its result wins.
        item.iconUrl?.let {
            if (it.isNotEmpty()) {
                // A data URI that decodes to null changes nothing. Non-SVG images are resized to
                // 128x128, and if the result equals the stored icon, the new copy is deleted and
                // the old one kept; an empty string removes the icon.
                it.fromDataURI()?.run {
                    if (mimeType != "image/svg+xml") {
                        resize(128, 128)
                    }
                    val oldIcon = if (xd.isDefined(XdProject::icon)) xd.icon else null
                    if (oldIcon != null && oldIcon.toDataURI() == toDataURI()) {
                        delete()
                    } else {
                        xd.icon = this
                    }
                }
            } else {
                xd.icon = null
            }
        }

        item.icon?.let {
            if (it.isNotEmpty()) {
                it.fromDataURI()?.run {
                    if (mimeType != "image/svg+xml") {
                        resize(128, 128)
                    }
                    val oldIcon = if (xd.isDefined(XdProject::icon)) xd.icon else null
                    if (oldIcon != null && oldIcon.toDataURI() == toDataURI()) {
                        delete()
                    } else {
                        xd.icon = this
                    }
                }
            } else {
                xd.icon = null
            }
        }

        item.isArchived?.let {
            if (!xd.isDefined(XdProject::archived) || it != xd.archived) {
                isNotGlobal.invoke()
                xd.archived = it
            }
        }
        // ResourceUpdater is passed so that every resource updated here is also attached to this
        // project.
        xd.resources.merge(ResourceUpdater(xd, container), item.resources)
        item.owner?.let {
            // A principal that does not resolve to an XdUser, such as a guest, throws instead of
            // clearing the owner.
            xd.owner = container.userDAO.resolve(it, true) as? XdUser
                    ?: throw SecurityViolationException("Guest users are not allowed to be a project owner")
        }
        // The nested team is updated in place through the project-team DAO, on the team that
        // already belongs to this project.
        item.team?.let { container.jetPassProjectTeamDAO.updateEntity(xd.team, it) }
        item.dashboard?.let {
            if (!xd.isDefined(XdProject::dashboard) || it != xd.dashboard) {
                xd.dashboard = it.ifEmpty { null }
            }
        }
        // Applied only for a stored user and only when isMyFavorite is non-null: true adds the
        // project to that user's favorites, false removes it.
        hubPrincipalManager.xdPrincipal.let { if (it is XdUser) item.isMyFavorite?.run { if (this) it.favoriteProjects.add(xd) else it.favoriteProjects.remove(xd) } }
    }

    // One team per distinct role used in the project's roles, limited to roles the role security
    // lets through and ordered so the role with the most permissions comes first.
    fun getTeams(projectId: String): Sequence<JetPassTeam> = daoTransaction(container) {
        val xdProject = resolve(projectId)
        IterableSequence(container.roleDAO.security
                .filter(xdProject.roles.mapDistinct(XdProjectRole::role))
                .asSequence()
                .sortedByDescending { it.permissions.size() }
                .map { JetPassTeam(xdProject, it, container) }
                .asIterable())
    }

    // A null role stands for the team across all roles.
    override fun getWholeTeam(projectId: String): JetPassTeam = daoTransaction(container) {
        val xdProject = resolve(projectId)
        JetPassTeam(xdProject, null, container)
    }

    override fun getTeam(projectId: String, roleId: String) = daoTransaction(container) {
        val xdProject = resolve(projectId)
        val role = container.jetPassRoleDAO.resolve(roleId)
        JetPassTeam(xdProject, role, container)
    }

    // The role must be present and resolvable. If the project team already holds it in this
    // project, added members get it through the team; otherwise each group and user also receives
    // its own project role. Groups that are themselves project teams are rejected.
    fun addTeam(projectId: String, team: Team): Team = daoTransaction(container) {
        val xdProject = resolve(projectId, canRead = true)
        // Roles held by the project's team, restricted to project roles of this very project.
        val teamRoles = xdProject.team.roles.query(XdProjectRole::project eq xdProject).mapDistinct(XdProjectRole::role)
        val role = team.role ?: throw DataAccessException("A role is required")
        val xdRole = role.resolveOrNull(container.jetPassRoleDAO) ?: throw DataAccessException("Cannot resolve the role")
        val isTeamRole = teamRoles.contains(xdRole)
        team.groups?.forEach {
            // A non-null lookup means this group id belongs to a project team, which cannot be
            // nested.
            container.jetPassProjectTeamDAO.get(it.id)?.run {
                throw DataWriteException("Adding teams into teams is not supported. Can't add ${name} into ${xdProject.name} project's team.")
            }
            container.jetPassProjectTeamDAO.includeGroup(xdProject.team.uuid, it.id)
            if (!isTeamRole) addOwnRole(container.jetPassUserGroupDAO, it.id, projectId, xdRole)
        }
        team.users?.forEach {
            container.jetPassProjectTeamDAO.includeUser(xdProject.team.uuid, it.id)
            if (!isTeamRole) addOwnRole(container.jetPassUserDAO, it.id, projectId, xdRole)
        }
        JetPassTeam(xdProject, xdRole, container)
    }

    // Builds a project role linking the resolved role to the project and gives it to the principal
    // through the holder-specific DAO.
    private fun addOwnRole(authHolderDAO: JetPassAuthorityHolderMutableDAO<*, *>, principalId: String, projectID: String, role: XdRole) {
        val projectRole = ProjectRoleImpl().apply {
            this.role = role.wrap(container.jetPassRoleDAO)
            this.project = resolve(projectID).wrap(container.jetPassProjectDAO)
        }
        authHolderDAO.addRole(principalId, projectRole)
    }

    // Roles held by the project's own team are excluded; every other project role in this project
    // must pass the deletability check before the base deletion runs.
    override fun deleteEntity(xd: XdProject, successor: XdProject?) {
        PermissionConstraints.assertProjectRolesDeletable(container, XdProjectRole.query(
                (XdProjectRole::project eq xd) and (XdProjectRole::holder ne xd.team)))
        super.deleteEntity(xd, successor)
    }

    fun assertNotGlobal(isGlobal: Boolean) {
        if (isGlobal) {
            throw DataWriteException("Global project is not updatable")
        }
    }

    // Attaches every resource it updates to the given project
    private class ResourceUpdater(
            private val xdProject: XdProject,
            container: JetPassDAOContainer
    ) : JetPassResourceDAO(container) {
        /**
         * The resource is updated first, then linked to the project.
         */
        override fun updateEntity(xd: XdResource, item: Resource) {
            super.updateEntity(xd, item)
            xdProject.resources.add(xd)
        }
    }

    companion object : KLogging() {
        /**
         * Query text that getAllItems passes to query() to leave out archived projects.
         */
        private val QUERY_NOT_ARCHIVED = "not is: archived"
    }
}
