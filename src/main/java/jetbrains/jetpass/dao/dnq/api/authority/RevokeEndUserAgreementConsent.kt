/*
 * Transaction body that withdraws the current principal's end-user agreement consent. The
 * principal must be a stored XdBaseUser and, beyond that, an XdUser. Each failure throws
 * DataAccessException before anything changes. JetPassUserDAO passes it to daoTransaction.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.security.getXdPrincipal
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

internal val revokeEndUserAgreementConsent: (TransientStoreSession) -> Unit = {
    val user = hubPrincipalManager.getXdPrincipal()
    if (user !is XdBaseUser) {
        throw DataAccessException("Only user can revoke end-user agreement consent")
    }
    if (user !is XdUser) {
        throw DataAccessException("Anonymous user cannot revoke end-user agreement consent")
    }
    user.revokeEndUserAgreementConsent()
}
