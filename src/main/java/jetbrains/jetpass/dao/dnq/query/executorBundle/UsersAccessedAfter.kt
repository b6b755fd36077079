/*
 * Filters users whose last access time is strictly later than the given instant.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.gt
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import org.joda.time.DateTime

/**
 * The time is compared as epoch milliseconds, so with from.millis of 1000 a user with value 1000
 * is excluded.
 */
val UsersAccessedAfter: (DateTime) -> XdQuery<XdBaseUser> = { from ->
    XdBaseUser.all().query(
            gt(getDBName(LastAccessTimeProperty, XdBaseUser::class), from.millis, Long::class)
    )
}
