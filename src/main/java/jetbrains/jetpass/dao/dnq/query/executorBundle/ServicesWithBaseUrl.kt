/*
 * Returns a query for every service whose stored baseUrl property is set, built from Exodus query
 * nodes.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.UnaryNot
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query

object ServicesWithBaseUrl : () -> XdQuery<XdService> by {
    /**
     * Negating an equality with null keeps only entities that have a value for that property name.
     */
    XdService.all().query(UnaryNot(PropertyEqual("baseUrl", null)))
}
