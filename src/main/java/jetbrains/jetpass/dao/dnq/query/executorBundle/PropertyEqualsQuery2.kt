/*
 * Builds a query of all XdBaseUser entities whose stored value for the wrapped property is equal
 * to the argument.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

class PropertyEqualsQuery2(private val property: KProperty1<XdBaseUser, *>) : (Comparable<*>) -> XdQuery<*> {

    override fun invoke(value: Comparable<*>): XdQuery<*> {
        // The property's stored name is matched with eq against the raw Comparable, and callers
        // receive an XdQuery<*> without the XdBaseUser element type.
        return XdBaseUser::class.java.entityType.all().query(property.getDBName() eq value)
    }

}
