/*
 * Filters users whose creation time is strictly earlier than the given instant.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.lt
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import org.joda.time.DateTime

/**
 * The comparison uses epoch milliseconds, so a user created exactly at to.millis is excluded.
 */
val UsersCreatedBefore: (DateTime) -> XdQuery<XdBaseUser> = { to ->
    XdBaseUser.all().query(
            lt(getDBName(CreatedProperty, XdBaseUser::class), to.millis, Long::class)
    )
}
