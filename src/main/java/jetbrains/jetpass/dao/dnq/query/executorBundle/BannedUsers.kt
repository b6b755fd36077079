/*
 * Supplies a no-argument function that builds, on each call, a query of base users whose banned
 * flag equals true.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

internal val bannedUsers: () -> XdQuery<XdBaseUser> = {
        XdBaseUser.all().query(
            XdBaseUser::banned eq true
        )
    }
