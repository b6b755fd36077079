/*
 * Exposes a stored XdProfile through the Profile API, reading each value inside
 * legacyTransactional and wrapping the raw entity fields in contact, avatar or locale objects.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.profile.Avatar
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassBaseAvatar
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassDefaultAvatar
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassEmailContact
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassJabberContact
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings

class JetPassProfile(
    val xdProfile: XdProfile,
    val container: JetPassDAOContainer
) : Profile {

    override fun getAvatar(): Avatar = legacyTransactional {
        // Never null: a stored avatar goes through JetPassBaseAvatar.toAvatar, and without one a
        // default avatar is built from the profile's user.
        xdProfile.avatar?.let { JetPassBaseAvatar.toAvatar(it, container) } ?: JetPassDefaultAvatar(xdProfile.user)
    }

    override fun getEmail(): JetPassEmailContact? = legacyTransactional {
        // Email, unverified email and jabber yield null when the entity field is unset, not an
        // empty contact.
        xdProfile.email?.let { JetPassEmailContact(it) }
    }

    override fun getUnverifiedEmail(): JetPassEmailContact? = legacyTransactional {
        xdProfile.unverifiedEmail?.let { JetPassEmailContact(it) }
    }

    override fun getJabber(): JetPassJabberContact? = legacyTransactional {
        xdProfile.jabber?.let { JetPassJabberContact(it) }
    }

    override fun getLocale(): Locale = legacyTransactional {
        // A profile without its own locale gets the locale from the public settings instance.
        xdProfile.locale ?: XdPublicSettings.instance.locale
    }
}
