package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.size

/**
 * Wraps an XdBaseUserGroup as a UserGroup; parent and auto-join exist only on the XdUserGroup
 * subtype.
 */
open class JetPassUserGroup(xd: XdBaseUserGroup, container: JetPassDAOContainer) :
    JetPassAuthorityHolder<XdBaseUserGroup>(xd, container), UserGroup {

    /**
     * Any group kind other than XdUserGroup, and a group without a parent, yields null.
     */
    override fun getParent(): UserGroup? = legacyTransactional {
        (xd as? XdUserGroup)?.parentGroup?.wrapIfCanReadOrNull(container.jetPassUserGroupDAO)
    }

    /**
     * Group kinds other than XdUserGroup always report false.
     */
    override fun isAutoJoin() = legacyTransactional {
        (xd as? XdUserGroup)?.autoJoin ?: false
    }

    override fun isAllUsers() = legacyTransactional {
        xd is XdAllUsersGroup
    }

    /**
     * Includes members reached through transitiveUsers, unlike getOwnUsers, which reads only
     * direct users.
     */
    override fun getUsers(): Iterable<User> = legacyTransactional {
        xd.transitiveUsers.toSequence(container.jetPassUserDAO)
    }

    /**
     * Counts the same transitive set that getUsers returns.
     */
    override fun getUserCount(): Int = legacyTransactional {
        xd.transitiveUsers.size()
    }

    override fun getDescription(): String? = legacyTransactional {
        xd.description
    }

    override fun getIconUrl(): String? = legacyTransactional {
        xd.iconURL
    }

    override fun getSubgroups(): Iterable<UserGroup> = legacyTransactional {
        xd.subGroups.toSequence(container.jetPassUserGroupDAO)
    }

    override fun getProject(): Project? = legacyTransactional {
        xd.project.wrapIfCanReadOrNull(container.jetPassProjectDAO)
    }

    override fun getOwnUsers(): Iterable<User> = legacyTransactional {
        xd.users.toSequence(container.jetPassUserDAO)
    }

    override fun getTeams(): Iterable<ProjectTeam> = legacyTransactional {
        (xd as? XdBaseUserGroup)?.teams?.toSequence(container.jetPassProjectTeamDAO) ?: emptyList()
    }
}
