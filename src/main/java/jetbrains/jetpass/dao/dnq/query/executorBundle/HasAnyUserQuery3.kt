/*
 * Produces, on each call, a fresh query of XdUser entities whose link for the given property is
 * set.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.exodus.query.LinkNotNull
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

class HasAnyUserQuery3(val property: KProperty1<XdUser, *>) : () -> XdQuery<XdUser> {

    override fun invoke(): XdQuery<XdUser> {
        val entityType = XdUser::class.java.entityType
        // Unlike the XdBaseUser variants, both the entity type and the link name come from XdUser,
        // so the property must belong to XdUser.
        return entityType.all().query(LinkNotNull(property.getDBName(entityType)))
    }

}
