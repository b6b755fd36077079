/*
 * Filters users whose creation time is strictly later than the given instant.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.gt
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import org.joda.time.DateTime

/**
 * The comparison uses epoch milliseconds, so a user created exactly at from.millis is not
 * returned.
 */
val UsersCreatedAfter: (DateTime) -> XdQuery<XdBaseUser> = { from ->
    XdBaseUser.all().query(
            gt(getDBName(CreatedProperty, XdBaseUser::class), from.millis, Long::class)
    )
}
