/*
 * Produces a query of all XdBaseUser entities whose stored value for the given property equals the
 * value passed in.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

class PropertyEqualsQuery1(private val property: KProperty1<XdBaseUser, *>) : (Comparable<*>) -> XdQuery<*> {

    override fun invoke(value: Comparable<*>): XdQuery<*> {
        // The value is compared exactly as given, with no conversion such as DateTime to millis,
        // and the result is typed XdQuery<*>, hiding the XdBaseUser element type.
        return XdBaseUser::class.java.entityType.all().query(property.getDBName() eq value)
    }

}
