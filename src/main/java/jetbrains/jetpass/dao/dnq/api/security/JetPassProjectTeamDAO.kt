/*
 * Manages project teams: their project roles, their user and group members, and merging user
 * groups into a team. The public membership and merge calls each run their work inside
 * container.daoTransaction. Teams cannot be created or deleted here, so those calls throw. Adding
 * a user or group also deletes that holder's own developer role in the team's project when the
 * team already holds that role. Removing a user fails when the user belongs to the team only
 * through a group. Access checks go through JetPassProjectTeamSecurity, built over the project
 * DAO's security.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.core.lang.joinNotNull
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.authority.ProjectTeamDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.checkDeletable
import jetbrains.jetpass.dao.dnq.api.checkReadable
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.authority.JetPassAuthorityHolderMutableDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassProjectTeam
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserGroup
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserGroupDAO
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.toList

/**
 * Bean-backed cache that getPermissionQuery uses to build a team's permission query.
 */
private val permissionCache by bean<PermissionCache>()

class JetPassProjectTeamDAO(container: JetPassDAOContainer) : JetPassAuthorityHolderMutableDAO<ProjectTeam, XdProjectTeam>(container), ProjectTeamDAO {
    override val entityType = XdProjectTeam
    override val apiType = ProjectTeam::class.java
    // Team rights follow the rights on the team's project, through the project DAO's security.
    override val security: Security<XdProjectTeam> = JetPassProjectTeamSecurity(container.jetPassProjectDAO.security)
    // The query executor applies the same team security as the explicit checks.
    override val queryExecutor = QueryExecutor(entityType, security)

    // The global project's team is the default successor.
    override fun getDefaultSuccessor(): XdProjectTeam = XdRoots.globalProject.team

    // Read from the container on every access rather than stored.
    private val userGroupDAO: JetPassUserGroupDAO
        get() = container.jetPassUserGroupDAO

    private val userDAO: JetPassUserDAO
        get() = container.jetPassUserDAO

    override fun wrapEntity(xd: XdProjectTeam): ProjectTeam {
        return JetPassProjectTeam(xd, container)
    }

    override fun resolveOrNull(id: String): XdProjectTeam? {
        return entityType.resolve(id)
    }

    // Resolves both ids, links the group through the private overload so the developer-role
    // cleanup runs, and returns the wrapped group.
    override fun includeGroup(teamId: String, groupId: String): JetPassUserGroup {
        return container.daoTransaction {
            val team = resolve(teamId, true, true)
            val group = userGroupDAO.resolve(groupId, true)
            includeGroup(team, group)
            userGroupDAO.wrapEntity(group)
        }
    }

    override fun removeGroup(teamId: String, groupId: String) {
        // Delegates with keepUsers false, so the group's users leave unless they are members in
        // some other way.
        removeGroup(teamId, groupId, false)
    }

    override fun removeGroup(teamId: String, groupId: String, keepUsers: Boolean) {
        container.daoTransaction {
            val team = resolve(teamId, true, true)
            val group = userGroupDAO.resolve(groupId, true)
            team.groups.remove(group)
            // With keepUsers, every transitive user of the group becomes a direct member, so
            // removing the group does not drop them from the team.
            if (keepUsers) {
                team.users.addAll(group.transitiveUsers)
            }
            userGroupDAO.wrapEntity(group)
        }
    }

    // After the base update, this only adds things: each listed project role, each group and each
    // user. Null collections and null entries are skipped, and nothing already on the team is
    // removed.
    override fun updateEntity(xd: XdProjectTeam, item: ProjectTeam) {
        super.updateEntity(xd, item)
        val projectRoles = item.getProjectRoles()
        if (projectRoles != null) {
            for (projectRole in projectRoles.asIterable().filterNotNull()) {
                addRole(xd.uuid, projectRole)
            }
        }
        val groups = item.groups
        if (groups != null) {
            for (group in groups.asIterable().filterNotNull()) {
                val xdGroup = userGroupDAO.resolve(group, true)
                includeGroup(xd, xdGroup)
            }
        }
        // Users from both users and ownUsers are joined with joinNotNull; a user listed in both is
        // added twice, and a set ignores the repeat.
        val users = joinNotNull(item.users, item.ownUsers)
        for (user in users.filterNotNull()) {
            val xdUser = userDAO.resolve(user, true)
            // Adding goes through updateUsers, so the user's explicit developer role in the
            // project may be deleted.
            updateUsers(xd, xdUser, true)
        }
    }

    // Returns the wrapped user after adding them.
    override fun includeUser(teamId: String, userId: String): User {
        return container.daoTransaction {
            updateUsers(teamId, userId, true)
        }
    }

    override fun removeUser(teamId: String, userId: String) {
        container.daoTransaction {
            updateUsers(teamId, userId, false)
        }
    }

    // Links the group, then drops the group's own developer role in the project when the team
    // already grants it.
    private fun includeGroup(team: XdProjectTeam, group: XdBaseUserGroup) {
        team.groups.add(group)
        removeExplicitDeveloperRole(group, team.project)
    }

    private fun updateUsers(teamId: String, userId: String, add: Boolean): User {
        val team = resolve(teamId, true, true)
        val user = userDAO.resolve(userId, true)
        updateUsers(team, user, add)
        return userDAO.wrapEntity(user)
    }

    // Adding also triggers the developer-role cleanup; removing first checks that the user is a
    // direct member and not only a transitive one.
    private fun updateUsers(team: XdProjectTeam, user: XdBaseUser, add: Boolean) {
        if (add) {
            team.users.add(user)
            removeExplicitDeveloperRole(user, team.project)
        } else {
            assertNotTransitive(team, user)
            team.users.remove(user)
        }
    }

    // Name filtering is not offered; name lookups go through getByName instead.
    override fun nameFilter(name: String): Nothing {
        throw UnsupportedOperationException()
    }

    // A team is named after its project with the " Team" suffix.
    override fun getByName(name: String): Sequence<ProjectTeam> {
        // For example, "Backend Team" becomes "Backend", while "Backend" is looked up as it is;
        // only one suffix is stripped, so "X Team Team" becomes "X Team".
        var projectName = name

        if (projectName.endsWith(" Team")) {
            projectName = projectName.removeSuffix(" Team")
        }
        // Every project with that name contributes its team, so the result may hold several teams.
        return container.projectDAO.getByName(projectName).map { it.team }
    }

    override fun absorbGroups(team: ProjectTeam, absorbMembers: Boolean, groups: Iterable<UserGroup>): ProjectTeam {
        return container.daoTransaction {
            // Unknown group ids resolve to null and skip the checks. filterIsInstance then drops
            // them, together with any group that is not an XdUserGroup.
            val xdTeam = resolve(team, true, true)
            val xdGroups = groups.asIterable()
                .filterNotNull().map { group ->
                    val xdGroup = userGroupDAO.resolveOrNull(group)
                    xdGroup
                        ?.also {
                            if (it is XdAllUsersGroup) {
                                // The whole merge fails before anything is absorbed, because the
                                // list is built eagerly ahead of absorb.
                                throw ProjectTeamDaoException.unableToMerge(xdTeam.name, "All Users group")
                            }
                        }
                        ?.also { checkReadable(it, userGroupDAO) }
                        ?.also { checkDeletable(it, userGroupDAO) }
                }

                .filterIsInstance<XdUserGroup>()
            // Absorb runs only when at least one user group remains after filtering.
            if (xdGroups.any()) {
                xdTeam.absorb(xdGroups, absorbMembers, false)
            }
            wrapEntity(xdTeam)
        }
    }

    override fun getPermissionQuery(authorityHolderId: String): PermissionQuery {
        // The team's permission query comes from the shared permission cache.
        return permissionCache.team(authorityHolderId)
    }

    // Always false, matching create and createEntity, which both throw.
    override fun canCreate(item: ProjectTeam?): Boolean {
        return false
    }

    override fun create(item: ProjectTeam): ProjectTeam {
        throw UnsupportedOperationException("Direct creation of teams is not supported. Teams are created with projects.")
    }

    override fun createEntity(item: ProjectTeam): XdProjectTeam {
        throw UnsupportedOperationException("Direct creation of teams is not supported. Teams are created with projects.")
    }

    // Teams go away only with their project, so a direct delete always throws.
    override fun deleteEntity(xd: XdProjectTeam, successor: XdProjectTeam?) {
        throw UnsupportedOperationException("Direct deletion of teams is not supported. You need to delete the project of the team.")
    }

    private fun assertNotTransitive(team: XdProjectTeam, user: XdBaseUser) {
        // Example: a user who is in the team only through a group is missing from users but
        // present in transitiveUsers, so the call throws. A user who is in neither set passes the
        // check, and the removal does nothing.
        if (!team.users.contains(user) && team.transitiveUsers.contains(user)) {
            throw DataWriteException("Can't exclude a transitive user [" + user.login + "] from the [" + team.name + "]. Transitive users should be excluded with groups.")
        }
    }

    // Drops the holder's own developer role in the project when the project team already grants it.
    private fun removeExplicitDeveloperRole(authorityHolder: XdAuthorityHolder, project: XdProject) {
        val xdDevRole = XdRole.developerRole
        // Nothing happens when no developer role is defined or the project team lacks it.
        if (xdDevRole != null && project.team.hasRole(xdDevRole)) {
            val roles = authorityHolder.roles.filter { it.project.eq(project).and(it.role.eq(xdDevRole)) }
            if (roles.isNotEmpty()) {
                // The matching bindings are copied into a list first, then each one is deleted.
                roles.toList().forEach { it.delete() }
            }
        }
    }
}
