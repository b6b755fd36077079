/*
 * Yields a query for the XdService entities whose stored value for the property passed to the
 * constructor equals the argument given to invoke.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

class QueryPropertyEquals5(private val property: KProperty1<*, *>) : Function1<Comparable<*>, XdQuery<*>> {
    override operator fun invoke(it: Comparable<*>): XdQuery<*> {
        // The result is declared as XdQuery<*>, so callers lose the XdService element type.
        return XdService::class.java.entityType.all().query(eq(property.getDBName(XdService::class), it))
    }
}
