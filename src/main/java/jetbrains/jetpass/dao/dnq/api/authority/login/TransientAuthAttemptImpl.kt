/*
 * In-memory auth attempt holding the four values it was built with. LoginHandlerImpl.authenticate
 * creates it and sets at most one of the persisted details and the similar user, depending on the
 * kind of resolve result the provider returned.
 */
package jetbrains.jetpass.dao.dnq.api.authority.login

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.login.TransientAuthAttempt
import jetbrains.jetpass.api.authority.module.AuthModule

data class TransientAuthAttemptImpl(
        private val authModule: AuthModule,
        private val externalUserDetails: UserDetails,
        private val persistedUserDetails: UserDetails?,
        private val similarUser: User?
) : TransientAuthAttempt {
    override fun getAuthModule() = authModule
    override fun getExternalUserDetails() = externalUserDetails
    override fun getPersistedUserDetails() = persistedUserDetails
    override fun getSimilarUser() = similarUser
}
