package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import kotlinx.dnq.query.XdMutableQuery

/**
 * Users reached through the project's team, transitively; the result type is mutable.
 */
val ProjectTransitiveUsers: (XdProject) -> XdMutableQuery<XdBaseUser> = {
    it.team.transitiveUsers
}
