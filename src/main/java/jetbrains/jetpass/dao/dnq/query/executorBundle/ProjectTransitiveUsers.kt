package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import kotlinx.dnq.query.XdQuery

/**
 * Users reached through the project's team, transitively.
 */
val ProjectTransitiveUsers: (XdProject) -> XdQuery<XdBaseUser> = {
    it.team.transitiveUsers
}
