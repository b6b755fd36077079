/*
 * Each invocation builds a new query over all XdBaseUser entities, keeping those that have the
 * link named by the stored property.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.exodus.query.LinkNotNull
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

class HasAnyBaseUserQuery4(val property: KProperty1<XdBaseUser, *>) : () -> XdQuery<XdBaseUser> {

    override fun invoke(): XdQuery<XdBaseUser> {
        val entityType = XdBaseUser::class.java.entityType
        // The link name comes from getDBName for XdBaseUser's entity type; LinkNotNull drops every
        // entity whose link of that name is empty.
        return entityType.all().query(LinkNotNull(property.getDBName(entityType)))
    }

}
