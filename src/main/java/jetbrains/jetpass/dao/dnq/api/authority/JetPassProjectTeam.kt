/*
 * Presents a stored project team through the ProjectTeam API, reading each property inside
 * legacyTransactional. ownUsers comes from the team's direct users, while users and userCount use
 * its transitive users. The transitive users come back as JetPassProjectTeamMember, an inner class
 * that checks its membership against the enclosing team's ownUsers and groups.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.ProjectTeamMember
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.size

class JetPassProjectTeam(xd: XdProjectTeam, container: JetPassDAOContainer) :
    JetPassAuthorityHolder<XdProjectTeam>(xd, container), ProjectTeam {

    override val groups: Iterable<UserGroup>
        get() = legacyTransactional {
            xd.groups.toSequence(container.jetPassUserGroupDAO)
        }

    override val ownUsers: Iterable<User>
        get() = legacyTransactional {
            xd.users.toSequence(container.userDAO)
        }

    override val users: Iterable<User>
        get() = legacyTransactional {
            // users are wrapped as members of this team
            with(container.userDAO) {
                // Unlike ownUsers, this passes the user DAO's queryExecutor and security with a
                // custom wrapper, so each user is bound to this team.
                xd.transitiveUsers.toSequence(queryExecutor, security) { JetPassProjectTeamMember(it) }
            }
        }

    override val userCount: Int?
        get() = legacyTransactional {
            xd.transitiveUsers.size()
        }

    override val project: Project?
        get() = legacyTransactional {
            xd.project.wrapIfCanReadOrNull(container.projectDAO)
        }

    inner class JetPassProjectTeamMember(xdUser: XdBaseUser) : JetPassUser(xdUser, container), ProjectTeamMember {
        override val isTeamOwnUser: Boolean
            get() = legacyTransactional {
                // True only when the id matches one of the team's direct users, so a user found
                // only among the transitive users reports false.
                this@JetPassProjectTeam.ownUsers.any { it.id == id }
            }

        fun getTeamGroups(): Iterable<UserGroup> {
            return legacyTransactional {
                // Goes through every team group and each group's users, keeping the groups whose
                // users include this member's id.
                this@JetPassProjectTeam.groups.filter { group -> group.users.any { it.id == id } }
            }
        }
    }
}
