/*
 * Yields a query for every XdService entity whose stored value for the property passed to the
 * constructor is not null.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

class QueryHasProperty3(private val property: KProperty1<*, *>) : Function0<XdQuery<XdService>> {
    override operator fun invoke(): XdQuery<XdService> {
        // The database name is looked up against XdService on every call, and the query is rebuilt
        // each time; nothing is cached.
        return XdService::class.java.entityType.all().query(ne(property.getDBName(XdService::class), null))
    }
}
