/*
 * Exposes a stored project entity through the Project API: each getter opens a legacyTransactional
 * block and reads the value from the underlying XdProject at call time instead of caching it.
 * Related entities (resources, project roles, team, owner) come back wrapped in their DAO-level
 * classes built from the shared container. The icon URL and the favorite flag are the only values
 * that also depend on the two Spring beans declared at the top.
 */
package jetbrains.jetpass.dao.dnq.api.security

import java.util.Calendar

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.authority.JetPassProjectTeam
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUser
import jetbrains.jetpass.dao.dnq.api.toCalendar
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.contains

/**
 * Shared by all instances; isMyFavorite asks it for the persistent principal of the current
 * caller.
 */
private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()

private val urlDAO: UrlDAO by SpringUtils.bean()

class JetPassProject(xd: XdProject, container: JetPassDAOContainer) : JetPassUUIDItem<XdProject>(xd, container), Project {
    override fun getKey(): String = legacyTransactional { xd.key }

    override fun getName(): String = legacyTransactional { xd.name }

    override fun getDescription(): String? = legacyTransactional { xd.description }

    fun getCreationTime(): Calendar = legacyTransactional { xd.created.toCalendar() }

    // The link is built from the project's uuid alone, so it is returned even when no icon is
    // stored.
    override fun getIconUrl(): String = legacyTransactional { urlDAO.getProjectIconLink(xd.uuid, null, null) }

    override fun getIcon(): String? = legacyTransactional { xd.iconURI }

    // True when nothing is stored in icon; in that case getIcon may return null while getIconUrl
    // still yields a link.
    override fun isDefaultIcon(): Boolean = legacyTransactional { xd.icon == null }

    override fun getResources(): Sequence<Resource> = legacyTransactional { xd.resources.toSequence(container.jetPassResourceDAO) }

    override fun isArchived(): Boolean = legacyTransactional { xd.archived }

    override fun getProjectRoles(): Sequence<ProjectRole> = legacyTransactional { xd.roles.toSequence(container.jetPassProjectRoleDAO) }

    override fun getTransitiveProjectRoles(): Sequence<ProjectRole> = legacyTransactional {
        xd.transitiveProjectRoles.toSequence(container.jetPassProjectRoleDAO)
    }

    override fun getTeam(): ProjectTeam = legacyTransactional { JetPassProjectTeam(xd.team, container) }

    override fun getOwner(): User? = legacyTransactional { xd.owner?.let { JetPassUser(it, container) } }

    // The `is XdUser` check short-circuits, so any principal that is not a stored user gets false,
    // never null; true only when that user's favorites contain this project.
    override fun isMyFavorite(): Boolean? = legacyTransactional {
        hubPrincipalManager.getXdPrincipal().let { it is XdUser && it.favoriteProjects.contains(xd) }
    }

    // The global project is recognised by its subtype, not by a flag or key.
    override fun isGlobal(): Boolean = legacyTransactional { xd is XdGlobalProject }

    override fun getDashboard(): String? = legacyTransactional { xd.dashboard }
}
