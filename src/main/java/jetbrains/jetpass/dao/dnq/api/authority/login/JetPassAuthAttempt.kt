/*
 * Exposes a stored login attempt through the AuthAttempt API, wrapping each linked entity with the
 * matching DAO from the container inside legacyTransactional. External details come from the
 * stored JSON, decoded by the attempt's auth settings. The persisted details are wrapped instead
 * only when no JSON was stored and persisted details exist. The persisted details and the similar
 * user are returned as null when they are absent.
 */
package jetbrains.jetpass.dao.dnq.api.authority.login

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.login.AuthAttempt
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthAttempt

internal class JetPassAuthAttempt(xd: XdAuthAttempt, container: JetPassDAOContainer)
    : JetPassUUIDItem<XdAuthAttempt>(xd, container), AuthAttempt {

    override fun getAuthModule(): AuthModule = legacyTransactional { container.jetPassAuthModuleDAO.wrapEntity(xd.authSettings) }

    // Persisted details are used only when no external JSON was stored
    override fun getExternalUserDetails(): UserDetails = legacyTransactional {
        val externalDetailsJSON = xd.externalUserDetailsJson
        val xdPersistedUserDetails = xd.persistedUserDetails
        if (externalDetailsJSON == null && xdPersistedUserDetails != null) {
            container.jetPassUserDetailsDAO.wrapEntity(xdPersistedUserDetails)
        } else {
            // This branch also runs when both the JSON and the persisted details are null. If
            // deserialize yields null, the call fails with EmptyFieldException naming the
            // externalUserDetailsJson field.
            xd.authSettings.deserialize(externalDetailsJSON)
                    ?: throw EmptyFieldException(XdAuthAttempt::class.java.simpleName, "externalUserDetailsJson")
        }
    }
    override fun getPersistedUserDetails(): UserDetails? = legacyTransactional { xd.persistedUserDetails?.let { container.jetPassUserDetailsDAO.wrapEntity(it) } }
    override fun getSimilarUser(): User? = legacyTransactional { xd.similarUser?.let { container.jetPassUserDAO.wrapEntity(it) } }

}
