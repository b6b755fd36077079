package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.Avatar
import jetbrains.jetpass.api.authority.profile.DefaultAvatar
import jetbrains.jetpass.api.authority.profile.GRAvatar
import jetbrains.jetpass.api.settings.Locale
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdConvertedProp
import kotlinx.dnq.xdParent

/** The contacts, picture and language of a user. */
class XdProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProfile>()

    var user: XdUser by xdParent(XdUser::profile)

    /** The primary e-mail address. */
    var email: XdEmailContact? by xdChild0_1(XdEmailContact::profile)

    /** An address waiting for verification. */
    var unverifiedEmail: XdEmailContact? by xdChild0_1(XdEmailContact::profile)

    var jabber: XdJabberContact? by xdChild0_1(XdJabberContact::profile)

    /** The same link as [jabber]. */
    var jabberContact: XdJabberContact? by xdChild0_1(XdJabberContact::profile, dbName = "jabber")

    var avatar: XdAvatar? by xdChild0_1(XdAvatar::profile)

    /** The user's language; null means the server's default. */
    var locale: Locale? by xdConvertedProp<Locale, String>({ it.toLanguageTag() }, { Locale.forLanguageTag(it) })

    /**
     * Sets the primary e-mail address; null or blank removes it. The same address (ignoring
     * case) keeps its contact; [verified] is applied when given, a new address starts unverified.
     */
    fun setEmail(email: String?, verified: Boolean?) {
        val current = this.email
        if (email.isNullOrBlank()) {
            current?.delete()
            return
        }
        if (current != null && current.email.equals(email, ignoreCase = true)) {
            current.email = email
            verified?.let { current.verified = it }
        } else {
            this.email = XdEmailContact.new {
                this.email = email
                this.verified = verified ?: false
            }
        }
        unverifiedEmail?.takeIf { it.email.equals(email, ignoreCase = true) }?.delete()
    }

    /** Sets the jabber address like [setEmail]. */
    fun setJabber(jabber: String?, verified: Boolean?) {
        val current = this.jabber
        if (jabber.isNullOrBlank()) {
            current?.delete()
            return
        }
        if (current != null && current.jabber.equals(jabber, ignoreCase = true)) {
            current.jabber = jabber
            verified?.let { current.verified = it }
        } else {
            this.jabber = XdJabberContact.new {
                this.jabber = jabber
                this.verified = verified ?: false
            }
        }
    }

    /**
     * Stores the picture an API [avatar] describes: a Gravatar for its e-mail, a stored image for a
     * data URI, a link otherwise; the default avatar removes the stored one.
     */
    fun setAvatar(avatar: Avatar) {
        if (avatar is DefaultAvatar) {
            this.avatar?.delete()
            return
        }
        val picture = avatar.pictureUrl ?: avatar.url
        this.avatar = when {
            avatar is GRAvatar -> XdGravatar.new { email = avatar.email ?: this@XdProfile.email?.email }
            picture.startsWith("data:") -> XdDataAvatar.new { data = picture }
            else -> XdURLAvatar.new { url = picture }
        }
    }
}
