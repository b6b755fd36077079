/*
 * Builds a query for the XdService entities whose stored homeUrl equals the given string, with the
 * column name taken from the HomeUrlQueryProperty reference.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

internal object HomeUrlQuery : Function1<String, XdQuery<XdService>> {
    override operator fun invoke(it: String): XdQuery<XdService> {
        return XdService.all().query(eq(HomeUrlQueryProperty.getDBName(XdService::class), it))
    }
}
