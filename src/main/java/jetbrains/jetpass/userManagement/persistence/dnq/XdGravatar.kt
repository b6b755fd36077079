/*
 * Builds a Gravatar picture URL from the stored e-mail address. Without an address, the caller's
 * default URL is returned unchanged.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp
import java.net.URLEncoder
import java.security.MessageDigest

/** A picture from the Gravatar service, found by the hash of an e-mail address. */
class XdGravatar(entity: Entity) : XdAvatar(entity) {
    companion object : XdNaturalEntityType<XdGravatar>() {
        private const val GRAVATAR_URL = "https://www.gravatar.com/avatar/"
    }

    var email by xdStringProp()

    override fun getAvatarURL(size: Int?, defaultUrl: String?): String? {
        val address = email?.trim()?.lowercase() ?: return defaultUrl
        val hash = MessageDigest.getInstance("MD5").digest(address.toByteArray()).joinToString("") { "%02x".format(it) }
        val parameters = listOfNotNull(size?.let { "s=$it" }, defaultUrl?.let { "d=" + URLEncoder.encode(it, Charsets.UTF_8) })
        // With size 80 and no default URL the result ends "?s=80". With neither, it is the bare
        // hash.
        return GRAVATAR_URL + hash + if (parameters.isEmpty()) "" else parameters.joinToString("&", "?")
    }
}
