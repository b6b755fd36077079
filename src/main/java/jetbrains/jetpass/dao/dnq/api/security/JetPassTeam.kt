/*
 * Read-only Team view over a project and an optional role. Each getter runs in a
 * legacyTransactional block. Users and groups come from the project's team queries for the role
 * and are wrapped into sequences through the container's user and group DAOs. The totals count
 * those same queries.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Team
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.query.size

/**
 * @deprecated Team entity is deprecated in favor to the ProjectTeam
 */
@Deprecated("Team entity is deprecated in favor to the ProjectTeam")
class JetPassTeam(
    val project: XdProject,
    val xdRole: XdRole?,
    val container: JetPassDAOContainer
) : Team {
    /**
     * A null xdRole gives a null role instead of a wrapper object.
     */
    override fun getRole(): JetPassRole? = jetbrains.jetpass.dnq.legacyTransactional {
        xdRole?.let { xdRole -> JetPassRole(xdRole, container) }
    }

    override fun getUsers(): Sequence<User> = jetbrains.jetpass.dnq.legacyTransactional {
        project.getTeamUsers(xdRole).toSequence(container.jetPassUserDAO)
    }

    override fun getGroups(): Sequence<UserGroup> = jetbrains.jetpass.dnq.legacyTransactional {
        project.getTeamGroups(xdRole).toSequence(container.jetPassUserGroupDAO)
    }

    /**
     * Counts the same query that getUsers wraps, so both reflect one definition of team
     * membership.
     */
    override fun getUsersTotal(): Int = jetbrains.jetpass.dnq.legacyTransactional {
        project.getTeamUsers(xdRole).size()
    }

    override fun getGroupsTotal(): Int = jetbrains.jetpass.dnq.legacyTransactional {
        project.getTeamGroups(xdRole).size()
    }
}
