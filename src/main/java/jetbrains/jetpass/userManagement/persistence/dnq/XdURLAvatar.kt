/*
 * Keeps an avatar as a stored URL and returns that same URL whenever a picture link is asked for.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

/** A picture at a URL the user gave. */
class XdURLAvatar(entity: Entity) : XdAvatar(entity) {
    companion object : XdNaturalEntityType<XdURLAvatar>()

    var url by xdRequiredStringProp()

    /**
     * Both size and defaultUrl are ignored, so callers always get the stored url as given.
     */
    override fun getAvatarURL(size: Int?, defaultUrl: String?): String? = url
}
