/*
 * Produces a query of all XdBaseUser entities whose stored value for the given property is not
 * null.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

class HasPropertyQuery1(private val property: KProperty1<XdBaseUser, *>) : () -> XdQuery<XdBaseUser> {

    override fun invoke(): XdQuery<XdBaseUser> {
        // getDBName is called without an entity type here, and the ne null test checks a stored
        // property value rather than a link.
        return XdBaseUser::class.java.entityType.all().query(property.getDBName() ne null)
    }

}
