/*
 * Exposes toRelatedUsers as a function value that maps a query of project roles to users.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import kotlinx.dnq.query.XdQuery

val RelatedUsersOfRoles: (XdQuery<XdProjectRole>) -> XdQuery<XdBaseUser> = { query ->
    toRelatedUsers(query)
}
