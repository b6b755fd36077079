/*
 * Presents a project team as a UserGroup, so a team can be passed wherever a group is expected.
 * Users, user count and project are read from the team entity inside legacyTransactional.
 * Group-only features are fixed values: description and parent are null, subgroups and teams are
 * empty, and auto-join and all-users are false.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.size

// the group representation of the project team
class JetPassTeamAsGroup(xd: XdProjectTeam, container: JetPassDAOContainer) :
    JetPassAuthorityHolder<XdProjectTeam>(xd, container), UserGroup {

    override val id: String
        get() = legacyTransactional {
            // Adding the suffix makes the id differ from the team's plain uuid; for example, uuid
            // abc gives abc_team.
            xd.uuid + "_team"
        }

    override val ownUsers: Iterable<User>
        get() = legacyTransactional {
            xd.users.toSequence(container.userDAO)
        }

    override val users: Iterable<User>
        get() = legacyTransactional {
            xd.transitiveUsers.toSequence(container.userDAO)
        }

    override val userCount: Int?
        get() = legacyTransactional {
            xd.transitiveUsers.size()
        }

    override val project: Project?
        get() = legacyTransactional {
            xd.project.wrapIfCanReadOrNull(container.projectDAO)
        }

    override val description: String?
        get() = null

    override val iconUrl: String?
        get() = project?.iconUrl

    override val isAutoJoin: Boolean
        get() = false

    override val isAllUsers: Boolean
        get() = false

    override val parent: UserGroup?
        get() = null

    override val subgroups: Iterable<UserGroup>
        get() = emptyList()

    override val teams: Iterable<ProjectTeam>
        get() = emptyList()
}
