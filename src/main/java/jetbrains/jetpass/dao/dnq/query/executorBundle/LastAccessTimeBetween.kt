/*
 * Selects XdBaseUser entities whose last access time lies strictly between two instants, with both
 * bounds excluded.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.gt
import kotlinx.dnq.query.lt
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import org.joda.time.DateTime

internal object LastAccessTimeBetween : (DateTime, DateTime) -> XdQuery<XdBaseUser> {

    override fun invoke(from: DateTime, to: DateTime): XdQuery<XdBaseUser> {
        // Both bounds become epoch milliseconds: with from at 1000 and to at 2000, a stored 1500
        // matches while 1000 and 2000 do not; two property objects name the same field.
        return XdBaseUser.all().query(LastAccessTimeBetweenFromProperty.getDBName() gt from.millis and (LastAccessTimeBetweenToProperty.getDBName() lt to.millis))
    }

}
