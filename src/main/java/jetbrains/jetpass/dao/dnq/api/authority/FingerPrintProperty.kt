/*
 * Acts as a mutable property reference to the fingerPrint string of an XdSshPublicKey. Generic
 * code can use it to read and write that string on an Any? receiver.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object FingerPrintProperty : MutablePropertyReference1() {
    override val name: String get() = "fingerPrint"

    /**
     * The descriptor keeps the capital P of fingerPrint, matching the getter name getFingerPrint.
     */
    override fun getSignature(): String = "getFingerPrint()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdSshPublicKey::class.java)

    override fun get(receiver: Any?): Any? {
        return (receiver as XdSshPublicKey).fingerPrint
    }

    /**
     * Unlike CommentProperty on the same class, this setter needs a non-null String; a null value
     * fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdSshPublicKey).fingerPrint = (value as String)
    }
}
