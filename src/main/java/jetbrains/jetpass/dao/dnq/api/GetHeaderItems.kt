/*
 * Lists the services that the current principal may see, as header items. The principal's kind
 * picks the query, and the entities are mapped lazily to items through the DAO's query executor.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.query.LinkNotNull
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.query

internal class GetHeaderItems(private val dao: JetPassServiceDAO)
    : (TransientStoreSession) -> Sequence<JetPassHeaderItem> {
    override fun invoke(session: TransientStoreSession): Sequence<JetPassHeaderItem> {
        val currentPrincipal = hubPrincipalManager.currentPrincipal
        val visibleServices = when {
            // A trusted service sees every service that has at least one viewer. A null trusted
            // flag throws instead.
            currentPrincipal is Service && currentPrincipal.isTrusted ?: throw NullPointerException() ->
                XdService.query(LinkNotNull("viewers"))
            // A user principal is resolved to its stored user, and its visible services are looked
            // up from that.
            currentPrincipal is User ->
                XdService.getServicesVisibleByUser(dao.container.jetPassUserDAO.resolve(currentPrincipal.id) as XdBaseUser)
            else -> XdService.emptyQuery()
        }
        return visibleServices.toSequence(dao.queryExecutor) {
            JetPassHeaderItem(it, dao.container)
        }
    }
}
