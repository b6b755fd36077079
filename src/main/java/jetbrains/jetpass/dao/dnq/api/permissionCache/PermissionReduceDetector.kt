/*
 * Vetoes in-transaction changes to roles, project roles, groups and teams when they would take
 * away permissions that the acting user does not hold. Checks run only on threads where
 * PERMISSION_REDUCE_DETECTION_ENABLED is true, and only when the current principal is an
 * XdBaseUser. Each handler builds a Permissions map of what the change affects, subtracts the
 * user's own effective permissions, and throws PermissionReduceException with whatever is left.
 * Permissions maps each permission to either a global scope or a set of projects. The listeners
 * are registered after construction and removed before destruction.
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

import jetbrains.jetpass.dao.dnq.api.security.getXdPrincipal
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject
import javax.inject.Named
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dnq.HubEventsMultiplexer
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getRemovedLinks

/**
 * Per-thread switch that starts as false on every thread, so none of the listeners below act until
 * a caller sets it on its own thread.
 */
val PERMISSION_REDUCE_DETECTION_ENABLED: ThreadLocal<Boolean> = object : ThreadLocal<Boolean>() {
    override fun initialValue() = false
}


// Runs body with the current user only when detection is enabled for this thread
fun ifDetectionEnabled(principalManager: HubPrincipalManager, body: (XdBaseUser) -> Unit) {
    if (PERMISSION_REDUCE_DETECTION_ENABLED.get()) {
        val principal = principalManager.getXdPrincipal()
        if (principal is XdBaseUser) {
            body(principal)
        }
    }
}

@Named("reducePermissionDetector")
class PermissionReduceDetector @Inject constructor(
    val eventsMultiplexer: HubEventsMultiplexer,
    val principalManager: HubPrincipalManager
) {

    val permissionCache: PermissionCache by SpringUtils.bean()

    /**
     * getRemovedLinks compares the old role with the current one to find permissions unlinked in
     * this transaction; only a non-empty result triggers the check.
     */
    private val roleListener = object : XdEntityListener<XdRole> {
        override fun updatedSyncBeforeConstraints(old: XdRole, current: XdRole) {
            ifDetectionEnabled(principalManager) { principal ->
                val removedPermissions = old.getRemovedLinks(XdRole::permissions)
                if (removedPermissions.isNotEmpty) {
                    onPermissionsRemoveFromRole(principal, current, removedPermissions)
                }
            }
        }
    }

    private val projectRoleListener = object : XdEntityListener<XdProjectRole> {
        // The removal is checked only while the assignment's project is not itself being removed.
        override fun removedSyncBeforeConstraints(removed: XdProjectRole) {
            ifDetectionEnabled(principalManager) { principal ->
                if (!removed.project.isRemoved) {
                    onProjectRoleRemove(principal, removed)
                }
            }
        }
    }

    private val groupListener = object : XdEntityListener<XdBaseUserGroup> {
        // Removed users and removed subgroups are checked separately, and either check can throw.
        // Both measure the loss by the group's current permissions, not by the removed members.
        override fun updatedSyncBeforeConstraints(old: XdBaseUserGroup, current: XdBaseUserGroup) {
            ifDetectionEnabled(principalManager) { principal ->
                val removedUsers = old.getRemovedLinks(XdBaseUserGroup::users)
                if (removedUsers.isNotEmpty) {
                    onUsersRemoveFromGroup(principal, current)
                }
                val removedSubGroups = old.getRemovedLinks(XdBaseUserGroup::subGroups)
                if (removedSubGroups.isNotEmpty) {
                    onSubGroupsRemoveFromGroup(principal, current)
                }
            }
        }
    }

    private val teamListener = object : XdEntityListener<XdProjectTeam> {
        override fun updatedSyncBeforeConstraints(old: XdProjectTeam, current: XdProjectTeam) {
            // Mirrors the group listener: removed users and removed groups each trigger their own
            // check against the team's permissions.
            ifDetectionEnabled(principalManager) { principal ->
                val removedUsers = old.getRemovedLinks(XdProjectTeam::users)
                if (removedUsers.isNotEmpty) {
                    onUsersRemoveFromTeam(principal, current)
                }
                val removedGroups = old.getRemovedLinks(XdProjectTeam::groups)
                if (removedGroups.isNotEmpty) {
                    onGroupsRemoveFromTeam(principal, current)
                }
            }
        }
    }

    /**
     * Called by the container after injection, so detection covers the bean's lifetime; stopListen
     * removes the same four listeners.
     */
    @PostConstruct
    fun startListen() {
        eventsMultiplexer.addListener(XdRole, roleListener)
        eventsMultiplexer.addListener(XdBaseUserGroup, groupListener)
        eventsMultiplexer.addListener(XdProjectTeam, teamListener)
        eventsMultiplexer.addListener(XdProjectRole, projectRoleListener)
    }

    @PreDestroy
    fun stopListen() {
        eventsMultiplexer.removeListener(XdRole, roleListener)
        eventsMultiplexer.removeListener(XdBaseUserGroup, groupListener)
        eventsMultiplexer.removeListener(XdProjectTeam, teamListener)
        eventsMultiplexer.removeListener(XdProjectRole, projectRoleListener)
    }

    /**
     * Gathers every project the role is assigned in. If the global project is among them, a single
     * global entry stands in for all of them, because put would collapse any project scope into
     * Global anyway. Each removed permission is paired with each project, the principal's
     * permissions are subtracted, and anything left is reported. Example: removing P from a role
     * used in projects A and B, when the principal holds P only in A, leaves P in B and throws.
     */
    fun onPermissionsRemoveFromRole(
        principal: XdBaseUser,
        role: XdRole,
        removedPermissions: XdQuery<XdPermission>,
    ) {
        val lostPermissions = Permissions()
        val projectsOfRole =
            XdProjectRole.query(XdProjectRole::role eq role)
                .mapDistinct(XdProjectRole::project)
                .let {
                    if (it contains XdGlobalProject.instance) {
                        sequenceOf(XdGlobalProject.instance)
                    } else {
                        it.asSequence()
                    }
                }
        for (project in projectsOfRole) {
            for (permission in removedPermissions) {
                lostPermissions.put(permission, project)
            }
        }
        // Subtraction is scope-aware: a global grant on the principal clears an entry entirely,
        // while a project grant clears only the matching projects.
        lostPermissions.removeAll(Permissions(principal))
        if (lostPermissions.isNotEmpty()) {
            throw PermissionReduceException.cantRemovePermissionFromRole(lostPermissions, role)
        }
    }

    /**
     * Every permission of the removed assignment's role counts as lost in that one project. It
     * counts as lost globally when the permission is global or the project is the global project.
     */
    fun onProjectRoleRemove(principal: XdBaseUser, removedProjectRole: XdProjectRole) {
        val lostPermissions = Permissions()
        val project = removedProjectRole.project
        for (permission in removedProjectRole.role.permissions) {
            lostPermissions.put(permission, project)
        }
        lostPermissions.removeAll(Permissions(principal))
        if (lostPermissions.isNotEmpty()) {
            throw PermissionReduceException.cantDeleteProjectRole(lostPermissions, removedProjectRole)
        }
    }

    /**
     * The group's full effective permissions, including those from ancestor groups and teams,
     * stand for what the removed users lose; the removed users themselves are not inspected.
     */
    fun onUsersRemoveFromGroup(principal: XdBaseUser, group: XdBaseUserGroup) {
        val lostPermissions = Permissions(group)
        lostPermissions.removeAll(Permissions(principal))
        if (lostPermissions.isNotEmpty()) {
            throw PermissionReduceException.cantRemoveUserFromGroup(lostPermissions, group)
        }
    }

    /**
     * Same measure as for removed users: the group's full permission set stands for what the
     * removed subgroups lose.
     */
    fun onSubGroupsRemoveFromGroup(principal: XdBaseUser, group: XdBaseUserGroup) {
        val lostPermissions = Permissions(group)
        lostPermissions.removeAll(Permissions(principal))
        if (lostPermissions.isNotEmpty()) {
            throw PermissionReduceException.cantRemoveSubGroupFromGroup(lostPermissions, group)
        }
    }

    /**
     * A team's set comes only from its own role assignments, because getGroups and getProjectTeams
     * return nothing for a team.
     */
    fun onUsersRemoveFromTeam(principal: XdBaseUser, team: XdProjectTeam) {
        val lostPermissions = Permissions(team)
        lostPermissions.removeAll(Permissions(principal))
        if (lostPermissions.isNotEmpty()) {
            throw PermissionReduceException.cantRemoveUserFromTeam(lostPermissions, team)
        }
    }

    fun onGroupsRemoveFromTeam(principal: XdBaseUser, team: XdProjectTeam) {
        val lostPermissions = Permissions(team)
        lostPermissions.removeAll(Permissions(principal))
        if (lostPermissions.isNotEmpty()) {
            throw PermissionReduceException.cantRemoveGroupFromTeam(lostPermissions, team)
        }
    }

    /**
     * Global absorbs any project set. Projects starts with one project and grows in place through
     * put.
     */
    sealed class PermissionScope {
        object Global : PermissionScope()
        class Projects(project: XdProject) : PermissionScope() {
            val projects = hashSetOf(project)
        }
    }

    /**
     * The no-argument constructor starts empty for collecting losses; the holder constructor fills
     * it with that holder's effective permissions.
     */
    class Permissions() {
        val map = HashMap<XdPermission, PermissionScope>()

        constructor(holder: XdAuthorityHolder) : this() {
            collectFrom(holder)
        }

        /**
         * Recurses into groups and teams before reading the holder's own role assignments. A user
         * therefore collects from each of its groups, each ancestor of those groups reached via
         * parentGroup, and the teams of the user and of every one of those groups.
         */
        private fun collectFrom(holder: XdAuthorityHolder) {
            for (group in getGroups(holder)) {
                collectFrom(group)
            }
            for (team in getProjectTeams(holder)) {
                collectFrom(team)
            }
            for (projectRole in holder.roles.asSequence()) {
                val project = projectRole.project
                for (permission in projectRole.role.permissions.asSequence()) {
                    put(permission, project)
                }
            }
        }

        private fun getGroups(holder: XdAuthorityHolder): Sequence<XdBaseUserGroup> {
            return when (holder) {
                is XdBaseUser -> if (holder.groups.isNotEmpty) {
                    holder.groups.asSequence()
                } else {
                    sequenceOf(XdAllUsersGroup.instance)
                }
                is XdBaseUserGroup -> holder.parentGroup?.let { sequenceOf(it) } ?: emptySequence()
                else -> emptySequence()
            }
        }

        private fun getProjectTeams(holder: XdAuthorityHolder): Sequence<XdProjectTeam> {
            return when (holder) {
                is XdBaseUser -> holder.teams.asSequence()
                is XdBaseUserGroup -> holder.teams.asSequence()
                else -> emptySequence()
            }
        }

        /**
         * Merges one grant. Example: put(P, A) creates Projects{A}; put(P, B) extends it to {A,
         * B}; put(P, global project) replaces it with Global, and later calls keep Global. A
         * permission flagged global becomes Global on first insert.
         */
        fun put(permission: XdPermission, project: XdProject) {
            val permissionScope = when (val existed = map[permission]) {
                null -> when {
                    permission.global -> PermissionScope.Global
                    project is XdGlobalProject -> PermissionScope.Global
                    else -> PermissionScope.Projects(project)
                }

                is PermissionScope.Global -> existed
                is PermissionScope.Projects -> when (project) {
                    is XdGlobalProject -> PermissionScope.Global
                    else -> existed.also {
                        // Mutates the existing scope object, so the set already stored in the map
                        // grows in place.
                        it.projects.add(project)
                    }
                }
            }
            map[permission] = permissionScope
        }

        /**
         * Example: this holds P→{A, B}. If that holds P→{A}, this keeps P→{B}; if that holds
         * P→Global, P is dropped. A project-scoped entry in that never reduces a Global entry
         * here.
         */
        fun removeAll(that: Permissions) {
            for ((permission, thatScope) in that.map) {
                when (thatScope) {
                    is PermissionScope.Global -> {
                        map.remove(permission)
                    }
                    is PermissionScope.Projects -> {
                        when (val existed = map[permission]) {
                            is PermissionScope.Global, null -> {
                                // nothing to remove
                            }
                            is PermissionScope.Projects -> {
                                existed.projects.removeAll(thatScope.projects)
                                // An emptied project set means the loss is fully covered, so the
                                // entry is dropped and isNotEmpty reports only uncovered losses.
                                if (existed.projects.isEmpty()) {
                                    map.remove(permission)
                                }
                            }
                        }
                    }
                }
            }
        }

        fun isNotEmpty(): Boolean = map.isNotEmpty()
    }

}
