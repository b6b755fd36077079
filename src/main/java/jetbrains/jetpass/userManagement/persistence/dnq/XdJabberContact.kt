package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.util.UUID

/** A jabber (XMPP) address of a user. */
class XdJabberContact(entity: Entity) : XdContact(entity) {
    companion object : XdNaturalEntityType<XdJabberContact>()

    var jabber by xdRequiredStringProp()

    /** The same stored value as [jabber]. */
    var login by xdStringProp(dbName = "jabber")

    /** The code of the last verification request sent to the address. */
    var verificationKey by xdStringProp()

    override val presentation: String get() = jabber

    /** Sends the address a verification code (through the server's jabber settings). */
    override fun sendVerification() {
        val key = UUID.randomUUID().toString()
        verificationKey = key
        XdJabberSettings.instance.sendMessage(jabber,
                "Please confirm that $jabber is your jabber account at ${XdRoots.rootService.homeUrl.orEmpty()} with the code $key")
    }
}
