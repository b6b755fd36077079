/*
 * Adapts a persisted user-group entity to the UserGroup API. Each getter reads the entity inside
 * legacyTransactional, and related entities are turned into API objects through the matching DAO
 * held by the container. Only the XdUserGroup subtype carries a parent group and an auto-join
 * flag, so other group kinds report null and false for those.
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
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.size

open class JetPassUserGroup(xd: XdBaseUserGroup, container: JetPassDAOContainer) :
    JetPassAuthorityHolder<XdBaseUserGroup>(xd, container), UserGroup {

    override val parent: UserGroup? get() = legacyTransactional {
        (xd as? XdUserGroup)?.parentGroup?.wrapIfCanReadOrNull(container.jetPassUserGroupDAO)
    }

    override val isAutoJoin get() = legacyTransactional {
        (xd as? XdUserGroup)?.autoJoin ?: false
    }

    override val isAllUsers get() = legacyTransactional {
        // True only when the entity is the XdAllUsersGroup subtype, decided by its runtime type
        // rather than by any stored flag.
        xd is XdAllUsersGroup
    }

    override val users: Iterable<User> get() = legacyTransactional {
        // Reads transitiveUsers, whereas ownUsers below reads only the users attached directly to
        // this group.
        xd.transitiveUsers.toSequence(container.jetPassUserDAO)
    }

    override val userCount: Int get() = legacyTransactional {
        // Counts the transitiveUsers query directly with size(), without building the wrapped user
        // sequence that users returns.
        xd.transitiveUsers.size()
    }

    override val description: String? get() = legacyTransactional {
        xd.description
    }

    override val iconUrl: String? get() = legacyTransactional {
        xd.iconURL
    }

    override val subgroups: Iterable<UserGroup> get() = legacyTransactional {
        xd.subGroups.toSequence(container.jetPassUserGroupDAO)
    }

    override val project: Project? get() = legacyTransactional {
        // Null when wrapIfCanReadOrNull yields null for the group's project.
        xd.project.wrapIfCanReadOrNull(container.jetPassProjectDAO)
    }

    override val ownUsers: Iterable<User> get() = legacyTransactional {
        xd.users.toSequence(container.jetPassUserDAO)
    }

    override val teams: Iterable<ProjectTeam> get() = legacyTransactional {
        xd.teams.toSequence(container.jetPassProjectTeamDAO)
    }
}
