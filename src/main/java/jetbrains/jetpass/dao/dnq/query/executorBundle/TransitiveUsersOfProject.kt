package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import kotlinx.dnq.query.XdMutableQuery

/**
 * Reads through the project's team; unlike the group variant, the result is an XdMutableQuery.
 */
internal val transitiveUsersOfProject: (XdProject) -> XdMutableQuery<XdBaseUser> = { project ->
    project.team.transitiveUsers
}
