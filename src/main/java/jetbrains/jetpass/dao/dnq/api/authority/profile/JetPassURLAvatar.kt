/*
 * Wraps an XdAvatar as a URL avatar. The URL is read from the entity inside a legacy transaction
 * each time it is asked for, rather than stored in this object.
 */
package jetbrains.jetpass.dao.dnq.api.authority.profile

import jetbrains.jetpass.api.authority.profile.URLAvatar
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar

class JetPassURLAvatar(avatar: XdAvatar,
                       container: JetPassDAOContainer) : JetPassBaseAvatar<XdAvatar>(avatar, container), URLAvatar {
    fun getAvatarUrl(): String? = legacyTransactional {
        avatar.getAvatarURL(null, null)
    }

    /**
     * Calls getAvatarUrl, so each call opens a transaction; a null URL prints as
     * "urlAvatar[null]".
     */
    override fun toString(): String = "urlAvatar[${getAvatarUrl()}]"
}
