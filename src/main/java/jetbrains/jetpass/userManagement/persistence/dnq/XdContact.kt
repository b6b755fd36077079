package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdNullableParent

/**
 * A way to reach a user: an e-mail or jabber address, kept by the user's profile or by the
 * user's credentials. The owner sets the parent links; a contact is never moved between owners.
 */
abstract class XdContact(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdContact>()

    var verified by xdBooleanProp()

    /** The profile that keeps the contact, if it is a profile contact. */
    var profile: XdProfile? by xdNullableParent(XdProfile::email)

    /** The credentials that keep the contact, if it is a credentials contact. */
    var details: XdBaseUserDetails? by xdNullableParent(XdBaseUserDetails::email)

    /** The user the contact belongs to. */
    val user: XdUser? get() = profile?.user ?: details?.user

    abstract val presentation: String

    /** Sends the owner a message asking to confirm the address. */
    abstract fun sendVerification()
}
