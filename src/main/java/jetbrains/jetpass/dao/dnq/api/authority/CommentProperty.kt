/*
 * Acts as a mutable property reference to the comment of an XdSshPublicKey. The name, signature
 * and owner describe the property, and get and set read and write it on an untyped receiver.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object CommentProperty : MutablePropertyReference1() {
    override val name: String get() = "comment"

    /**
     * This is the JVM descriptor of the getter: it takes no arguments and returns
     * java.lang.String.
     */
    override fun getSignature(): String = "getComment()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdSshPublicKey::class.java)

    override fun get(receiver: Any?): Any? {
        return (receiver as XdSshPublicKey).comment
    }

    /**
     * The String? cast lets null be stored as the comment. A receiver of any other type throws
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdSshPublicKey).comment = (value as String?)
    }
}
