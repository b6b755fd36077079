/*
 * Wraps a stored XdAvatar as the Avatar API type and reads its values inside legacyTransactional.
 * The companion's toAvatar picks the concrete wrapper by runtime type. getUrl asks UrlDAO for the
 * owning user's avatar link, while getPictureUrl returns the avatar's own URL, computed only once.
 */
package jetbrains.jetpass.dao.dnq.api.authority.profile

import jetbrains.jetpass.api.authority.profile.Avatar
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdDataAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar

private val urlDAO by SpringUtils.bean<UrlDAO>()

abstract class JetPassBaseAvatar<out A : XdAvatar>(val avatar: A, val container: JetPassDAOContainer) : Avatar {

    // Computed on first access and then cached for this wrapper's lifetime, so later changes to
    // the stored avatar are not seen.
    private val avatarUrl by lazy { legacyTransactional { avatar.getAvatarURL(null, null) } }

    override fun getUrl(): String {
        // Passes only the owning user's uuid, never anything from this avatar itself.
        return legacyTransactional { urlDAO.getUserAvatarLink(avatar.user.uuid, null, null) }
    }

    override fun getPictureUrl(): String? = avatarUrl

    companion object {

        fun toAvatar(avatar: XdAvatar, container: JetPassDAOContainer): JetPassBaseAvatar<XdAvatar> {
            // XdURLAvatar and XdDataAvatar share one wrapper. Any other subtype throws
            // IllegalArgumentException naming its URL and entity type.
            return when (avatar) {
                is XdGravatar -> JetPassGRAvatar(avatar, container)
                is XdURLAvatar, is XdDataAvatar -> JetPassURLAvatar(avatar, container)
                else -> throw IllegalArgumentException("Unknown avatar type: " + avatar.getAvatarURL(null, null) + " [" + avatar.entity.type + ']')
            }
        }
    }
}
