/*
 * Lets the current principal accept the end-user agreement inside a store transaction, recording
 * the request's remote address and wrapping the resulting consent for the API layer.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.core.webr.async.RequestContext
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.security.getXdPrincipal
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

internal object AcceptEndUserAgreementTransaction : (TransientStoreSession) -> JetPassEndUserAgreementConsent {
    override fun invoke(transaction: TransientStoreSession): JetPassEndUserAgreementConsent {
        val xdPrincipal = getXdPrincipal(hubPrincipalManager)
        // A principal that is not a user entity at all is rejected first.
        if (xdPrincipal !is XdBaseUser) {
            throw DataAccessException("Only user can accept end-user agreement")
        }
        // An XdBaseUser that is not an XdUser counts as anonymous and is rejected.
        if (xdPrincipal !is XdUser) {
            throw DataAccessException("Anonymous user cannot accept end-user agreement")
        }
        // The client address comes from the current request context.
        val consent = xdPrincipal.acceptEndUserAgreement(RequestContext.remoteAddr)
        return JetPassEndUserAgreementConsent(consent)
    }
}
