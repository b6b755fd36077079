/*
 * Acts as a mutable property reference to the email string of an XdEmailContact. get and set cast
 * the untyped receiver and value to the types this property needs.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object ContactEmailProperty : MutablePropertyReference1() {
    override val name: String get() = "email"

    /**
     * This is the JVM descriptor of a getter that takes no arguments and returns java.lang.String.
     */
    override fun getSignature(): String = "getEmail()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdEmailContact::class.java)

    override fun get(receiver: Any?): Any? {
        return (receiver as XdEmailContact).email
    }

    /**
     * The cast is to a non-null String, so a null value fails here before the setter runs.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdEmailContact).email = (value as String)
    }
}
