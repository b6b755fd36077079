/*
 * Maps a group to its transitiveUsers query; the traversal itself is defined on the group entity.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlinx.dnq.query.XdQuery

internal val transitiveUsersOfGroup: (XdBaseUserGroup) -> XdQuery<XdBaseUser> = { group ->
    group.transitiveUsers
}
