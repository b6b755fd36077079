/*
 * Builds a query of all base users whose groups link contains the given group, by filtering the
 * full user set on that condition.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query

internal val usersInGroup: (XdBaseUserGroup) -> XdQuery<XdBaseUser> = {
    XdBaseUser.all().query(
            XdBaseUser::groups contains it
        )
}
