package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdStringProp

/** A module that logs users in through an OAuth 2 provider. */
abstract class XdExternalOAuth2Module(entity: Entity) : XdExternalAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdExternalOAuth2Module>()

    var clientId by xdStringProp()

    var clientSecret by xdStringProp()

    /** The address the provider sends users back to, under the server's auth URL [authUrl]. */
    fun getRedirectUri(authUrl: String): String = "${authUrl.trimEnd('/')}/oauth2/$uuid"

    /** The address of the module's icon, under the server's auth URL [authUrl]. */
    fun getIconUri(authUrl: String): String = "${authUrl.trimEnd('/')}/oauth2/$uuid/icon"
}
