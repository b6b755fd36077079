package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.util.UUID

/** An e-mail address of a user. */
class XdEmailContact(entity: Entity) : XdContact(entity) {
    companion object : XdNaturalEntityType<XdEmailContact>()

    var email by xdRequiredStringProp()

    /** The same stored value as [email]. */
    var address by xdStringProp(dbName = "email")

    /** The code of the last verification request sent to the address. */
    var verificationKey by xdStringProp()

    override val presentation: String get() = email

    /** Mails the address a verification code (through the server's SMTP settings). */
    override fun sendVerification() {
        val key = UUID.randomUUID().toString()
        verificationKey = key
        val home = XdRoots.rootService.homeUrl.orEmpty()
        XdSMTPSettings.instance.sendMail(email, "Verify your email address",
                "<p>Hello ${user?.visibleName.orEmpty().escapeHtml()},</p>" +
                        "<p>please confirm that <b>${email.escapeHtml()}</b> is your email address at " +
                        "<a href=\"${home.escapeHtml()}\">${home.escapeHtml()}</a> with the code <b>$key</b>.</p>")
    }
}
