/*
 * Rejects entity changes that would let the current principal hand out permissions it does not
 * itself hold. startListen subscribes before-constraint listeners on roles, user groups, project
 * teams, project roles and password details, and stopListen removes them in reverse order. Each
 * listener looks only at links added in the change and sends its check through
 * assertForUserPrincipal, which decides what to do based on the kind of principal. Checks either
 * test a single permission against the affected projects or require the principal's cached
 * permission set to contain another subject's whole set.
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

import javax.inject.Inject
import javax.inject.Named

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.checkDeletable
import jetbrains.jetpass.dao.dnq.query.executorBundle.getProjectRolesOfRole
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.userManagement.persistence.BaseConstraints
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.util.getAddedLinks

import mu.KLogging

import org.springframework.context.annotation.Scope

@Named
@Scope(value = "local")
class PermissionConstraints @Inject constructor(
        eventsMultiplexerProxy: EventsMultiplexerProxy,
        private val jetPass: JetPassMainApp,
        private val permissionCache: PermissionCache,
        private val principalManager: HubPrincipalManager
) : BaseConstraints(eventsMultiplexerProxy) {

    /**
     * Checks run only while these subscriptions are active, that is, between a call to startListen
     * and a call to stopListen.
     */
    fun startListen() {
        XdRole subscribe roleListener
        XdBaseUserGroup subscribe groupListener
        XdProjectTeam subscribe teamListener
        XdProjectRole subscribe projectRoleListener
        XdPasswordUserDetails subscribe passwordListener
    }

    fun stopListen() {
        XdPasswordUserDetails unsubscribe passwordListener
        XdProjectRole unsubscribe projectRoleListener
        XdProjectTeam unsubscribe teamListener
        XdBaseUserGroup unsubscribe groupListener
        XdRole unsubscribe roleListener
    }

    /**
     * Fires when a role is updated and inspects only the permissions linked in this change. For
     * each one, the principal must hold that permission globally or in every distinct project the
     * role is assigned to through project roles.
     */
    private val roleListener = object : XdEntityListener<XdRole> {
        override fun updatedSyncBeforeConstraints(old: XdRole, current: XdRole) {
            val addedPermissions = current.getAddedLinks(XdRole::permissions).asSequence()
            if (addedPermissions.any()) {
                val isUltimateRole = current.key == jetPass.auth.ultimateRoleKey
                // Computed once, before the loop. projects is converted to a fresh sequence for
                // each permission, so every permission is checked against the same project set.
                val projects = getProjectRolesOfRole(current).mapDistinct(XdProjectRole::project)

                for (permission in addedPermissions) {
                    if (permission.isNew && isUltimateRole) continue // new permissions of the ultimate role are not checked
                    assertHasPermission(RestrictedOperationException.addPermission(current.name, permission.name), projects.asSequence(), permission)
                }
            }
        }
    }

    /**
     * Fires when a group is updated and requires the principal to cover the permissions of the
     * group, and then of each of its transitive teams.
     */
    private val groupListener = object : XdEntityListener<XdBaseUserGroup> {
        override fun updatedSyncBeforeConstraints(old: XdBaseUserGroup, current: XdBaseUserGroup) {
            assertHasGroupPermissions(current)
        }

        // If users and subgroups are both added in one change, only the users branch runs, so
        // errors use the user-related operation names. The cycle check, which applies only to
        // XdUserGroup, runs in both branches after the group check.
        private fun assertHasGroupPermissions(group: XdBaseUserGroup) {
            if (group.getAddedLinks(XdBaseUserGroup::users).isNotEmpty()) {
                assertHasNotLessPermissions(RestrictedOperationException.addGroupUser(group.name), group)
                (group as? XdUserGroup)?.assertNoSubGroupsCyclesWereIntroduced()

                for (team in group.transitiveTeams.asSequence()) {
                    assertHasNotLessPermissions(RestrictedOperationException.addTeamUser(team.name), team)
                }
            } else if (group.getAddedLinks(XdBaseUserGroup::subGroups).isNotEmpty()) {
                assertHasNotLessPermissions(RestrictedOperationException.addGroupSubgroup(group.name), group)
                (group as? XdUserGroup)?.assertNoSubGroupsCyclesWereIntroduced()

                for (team in group.transitiveTeams.asSequence()) {
                    assertHasNotLessPermissions(RestrictedOperationException.addTeamGroup(team.name), team)
                }
            }
        }
    }

    /**
     * Fires when a team is updated. As with groups, added users take precedence over added groups,
     * and each case only reports a different operation name.
     */
    private val teamListener = object : XdEntityListener<XdProjectTeam> {
        override fun updatedSyncBeforeConstraints(old: XdProjectTeam, current: XdProjectTeam) {
            assertHasTeamPermissions(current)
        }

        private fun assertHasTeamPermissions(team: XdProjectTeam) {
            if (team.getAddedLinks(XdProjectTeam::users).isNotEmpty()) {
                assertHasNotLessPermissions(RestrictedOperationException.addTeamUser(team.name), team)
            } else if (team.getAddedLinks(XdProjectTeam::groups).isNotEmpty()) {
                assertHasNotLessPermissions(RestrictedOperationException.addTeamGroup(team.name), team)
            }
        }
    }

    /**
     * Fires when a role is attached to a project. The principal must hold every permission of the
     * role in that project or globally, and the first missing permission throws. A role with no
     * permissions always passes.
     */
    private val projectRoleListener = object : XdEntityListener<XdProjectRole> {
        override fun addedSyncBeforeConstraints(added: XdProjectRole) {
            val project = added.project
            val role = added.role
            for (permission in role.permissions.asSequence()) {
                assertHasPermission(RestrictedOperationException.createProjectRole(project.name, role.name), sequenceOf(project), permission)
            }
        }
    }

    /**
     * A password change is allowed only if the principal's permissions contain all permissions of
     * the user who owns the password.
     */
    private val passwordListener = object: XdEntityListener<XdPasswordUserDetails> {
        override fun updatedSyncBeforeConstraints(old: XdPasswordUserDetails, current: XdPasswordUserDetails) {
            if (current.hasPasswordChanged()) {
                assertHasNotLessPermissions(RestrictedOperationException.changePassword(current.user.login), current.user)
            }
        }
    }

    /**
     * If the principal holds the permission globally, no project is examined. Otherwise each
     * project must grant it. For example, if the permission is held in project A but not in B, the
     * check throws and names B. An empty project sequence passes. Removed projects are skipped
     * with a warning instead of failing.
     */
    private fun assertHasPermission(operation: RestrictedOperationException.Operation, projects: Sequence<XdProject>, permission: XdPermission) {
        assertForUserPrincipal(operation) { principal ->
            val userPermissions = permissionCache.user(principal.id, true).withPermission(permission.uuid)
            if (!userPermissions.canAccessGlobal()) {
                for (project in projects) {
                    if (project.isRemoved) {
                        // removed projects are skipped
                        logger.warn { "Skipping permission check for a removed project" }
                    } else if (!userPermissions.toProject(project.uuid).canAccess()) {
                        throw RestrictedOperationException(operation, RestrictedOperationException.noPermissionInProject(permission.name, project.name))
                    }
                }
            }
        }
    }

    /**
     * The principal's whole cached permission set must contain the group's set; holding only part
     * of it throws lessPermissionsThenGroup.
     */
    private fun assertHasNotLessPermissions(operation: RestrictedOperationException.Operation, group: XdBaseUserGroup) {
        assertForUserPrincipal(operation) { principal ->
            val principalPermissions = permissionCache.user(principal.id, true)
            val groupPermissions = permissionCache.group(group.uuid, true)
            if (!principalPermissions.contains(groupPermissions)) {
                throw RestrictedOperationException(operation, RestrictedOperationException.lessPermissionsThenGroup(group.name))
            }
        }
    }

    /**
     * Same containment rule as the group overload, compared against the team's cached permissions.
     */
    private fun assertHasNotLessPermissions(operation: RestrictedOperationException.Operation, team: XdProjectTeam) {
        assertForUserPrincipal(operation) { principal ->
            val principalPermissions = permissionCache.user(principal.id, true)
            val teamPermissions = permissionCache.team(team.uuid, true)
            if (!principalPermissions.contains(teamPermissions)) {
                throw RestrictedOperationException(operation, RestrictedOperationException.lessPermissionsThenTeam(team.name))
            }
        }
    }

    /**
     * Same containment rule, compared against another user's permissions; the password listener
     * uses this overload.
     */
    private fun assertHasNotLessPermissions(operation: RestrictedOperationException.Operation, user: XdUser) {
        assertForUserPrincipal(operation) { principal ->
            val principalPermissions = permissionCache.user(principal.id, true)
            val userPermissions = permissionCache.user(user.uuid, true)
            if (!principalPermissions.contains(userPermissions)) {
                throw RestrictedOperationException(operation, RestrictedOperationException.lessPermissionsThenUser(user.login))
            }
        }
    }

    /**
     * Routes each check by principal type. A trusted Service passes without running fn, and an
     * untrusted one is rejected. A User has fn run with itself as the argument. Any other value,
     * including null, falls to else and throws noPrincipal.
     */
    private fun assertForUserPrincipal(operation: RestrictedOperationException.Operation, fn: (User) -> Unit) {
        val principal = principalManager.getCurrentPrincipal()
        when (principal) {
            is Service -> {
                if (!principal.isTrusted) throw RestrictedOperationException(operation, RestrictedOperationException.untrustedService())
            }
            is User -> {
                // The check runs inside legacyTransactional with isNew = true, not directly in the
                // caller's context.
                legacyTransactional(isNew = true) {
                    fn(principal)
                }
            }
            else -> throw RestrictedOperationException(operation, RestrictedOperationException.noPrincipal())
        }
    }

    /**
     * Supplies the logger used for the removed-project warning.
     */
    companion object : KLogging() {
        /**
         * Calls checkDeletable on each project role in query order with the project role DAO. The
         * first failure propagates and stops the loop, and an empty query does nothing.
         */
        @Throws(DataAccessException::class) @JvmStatic
        fun assertProjectRolesDeletable(
                container: JetPassDAOContainer,
                projectRoles: XdQuery<XdProjectRole>
        ) {
            val projectRoleDAO = container.jetPassProjectRoleDAO
            projectRoles.asSequence().forEach { checkDeletable(it, projectRoleDAO) }
        }
    }
}
