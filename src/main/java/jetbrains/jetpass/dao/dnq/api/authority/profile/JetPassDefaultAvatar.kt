/*
 * Represents a user's fallback avatar. Both URLs are fetched from UrlDAO inside
 * legacyTransactional on every call, using the user's visible name or uuid.
 */
package jetbrains.jetpass.dao.dnq.api.authority.profile

import jetbrains.jetpass.api.authority.profile.DefaultAvatar
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

private val urlDAO by SpringUtils.bean<UrlDAO>()

class JetPassDefaultAvatar(val xdUser: XdBaseUser) : DefaultAvatar {

    override fun getPictureUrl() = legacyTransactional { urlDAO.getDefaultAvatar(xdUser.visibleName, null, null).toASCIIString() }

    override fun getUrl(): String = legacyTransactional { urlDAO.getUserAvatarLink(xdUser.uuid, null, null) }

    override fun equals(other: Any?): Boolean = other is JetPassDefaultAvatar && xdUser == other.xdUser

    // All instances share one hash code, which stays consistent with equals, since equals compares
    // only xdUser.
    override fun hashCode(): Int = DefaultAvatar::class.java.hashCode()
}
