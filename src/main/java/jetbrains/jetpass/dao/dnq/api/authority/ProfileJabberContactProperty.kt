/*
 * Acts as a mutable property reference from an XdProfile to its XdJabberContact entity. Its name
 * matches JabberProperty, but its owner and descriptor differ, so the two refer to different
 * properties.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

// region XdProfile Fields
internal object ProfileJabberContactProperty : MutablePropertyReference1() {
    override val name: String get() = "jabber"

    /**
     * The descriptor's return type is XdJabberContact, not String as in JabberProperty.
     */
    override fun getSignature(): String = "getJabber()Ljetbrains/jetpass/userManagement/persistence/dnq/XdJabberContact;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdProfile::class.java)

    override fun get(receiver: Any?): Any? {
        return (receiver as XdProfile).jabber
    }

    /**
     * The nullable cast lets null be passed, unlike the non-null String cast in
     * JabberProperty.set.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdProfile).jabber = (value as XdJabberContact?)
    }
}
