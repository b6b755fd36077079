/*
 * Read-only OAuth2 view of a stored external module, where each property reads the entity inside
 * legacyTransactional. The client id and secret are nullable and returned as stored.
 */
package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2Module
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module

open class JetPassExternalOAuth2Module<XD : XdExternalOAuth2Module>(xdModule: XD, container: JetPassDAOContainer) : JetPassExternalAuthModule<XD>(xdModule, container), ExternalOAuth2Module{
    override val clientId: String?
        get() = legacyTransactional { xd.clientId }

    override val clientSecret: String?
        get() = legacyTransactional { xd.clientSecret }

    /**
     * The redirect and icon URLs are built from whatever AuthUrl.CURRENT_AUTH_URL.get() returns
     * when the getter runs, so results can differ between calls.
     */
    override val redirectUri: String
        get() = legacyTransactional { xd.getRedirectUri(AuthUrl.CURRENT_AUTH_URL.get()) }

    override val iconUrl: String
        get() = legacyTransactional { xd.getIconUri(AuthUrl.CURRENT_AUTH_URL.get()) }
}
