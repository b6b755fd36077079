/*
 * Acts as a mutable property reference to the jabber string of an XdJabberContact.
 * ProfileJabberContactProperty has the same name, but its owner is XdProfile and its value is the
 * contact entity.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object JabberProperty : MutablePropertyReference1() {
    override val name: String get() = "jabber"

    override fun getSignature(): String = "getJabber()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdJabberContact::class.java)

    /**
     * A receiver that is not an XdJabberContact throws ClassCastException.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as XdJabberContact).jabber
    }

    /**
     * A null value fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdJabberContact).jabber = (value as String)
    }
}
