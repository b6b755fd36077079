/*
 * Selects XdBaseUser entities whose stored last access time is strictly before the given instant.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.lt
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import org.joda.time.DateTime

internal object LastAccessTimeBefore : (DateTime) -> XdQuery<XdBaseUser> {

    override fun invoke(to: DateTime): XdQuery<XdBaseUser> {
        // The bound is compared as epoch milliseconds from DateTime.millis; lt is strict, so a
        // time equal to the bound is excluded.
        return XdBaseUser.all().query(LastAccessTimeBeforeProperty.getDBName() lt to.millis)
    }

}
