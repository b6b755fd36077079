package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp
import java.net.URI

/** A module that asks a remote server at [url]. */
abstract class XdExternalAuthModule(entity: Entity) : XdUserCreationAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdExternalAuthModule>()

    override var url by xdStringProp()

    /** Milliseconds to wait for a connection to the server. */
    var connectionTimeout by xdIntProp()

    /** Milliseconds to wait for an answer of the server. */
    var readTimeout by xdIntProp()

    /** [url] names the same server address as this module's, ignoring case of scheme and host and a final slash. */
    fun matchesUrl(url: String): Boolean {
        val own = this.url ?: return false
        return normalize(own) == normalize(url)
    }

    private fun normalize(url: String): String = try {
        val uri = URI(url.trim()).normalize()
        URI(uri.scheme?.lowercase(), uri.userInfo, uri.host?.lowercase(), uri.port, uri.path?.trimEnd('/'), uri.query, null).toString()
    } catch (e: Exception) {
        url.trim().trimEnd('/').lowercase()
    }
}
