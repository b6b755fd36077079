/*
 * Acts as a mutable property reference from an XdUser to its XdProfile. By type it chains with
 * ProfileJabberContactProperty and then JabberProperty, leading from a user to a profile's jabber
 * string.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

// region XdUser fields
internal object ProfileProperty : MutablePropertyReference1() {
    override val name: String get() = "profile"

    /**
     * The descriptor returns the XdProfile class from the same package as XdUser.
     */
    override fun getSignature(): String = "getProfile()Ljetbrains/jetpass/userManagement/persistence/dnq/XdProfile;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdUser::class.java)

    /**
     * Returns the profile as Any?. A receiver that is not an XdUser throws ClassCastException.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as XdUser).profile
    }

    /**
     * A null value fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdUser).profile = (value as XdProfile)
    }
}
