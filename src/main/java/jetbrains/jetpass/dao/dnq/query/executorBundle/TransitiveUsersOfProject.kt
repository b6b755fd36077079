package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import kotlinx.dnq.query.XdQuery

/**
 * Reads through the project's team.
 */
internal val transitiveUsersOfProject: (XdProject) -> XdQuery<XdBaseUser> = { project ->
    project.team.transitiveUsers
}
