/*
 * Acts as a mutable property reference to the name string of an XdVCSUserName. get and set cast
 * the untyped receiver and value.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object VcsUserNameNameProperty : MutablePropertyReference1() {
    override val name: String get() = "name"

    /**
     * The descriptor is for a getter that takes no arguments and returns java.lang.String.
     */
    override fun getSignature(): String = "getName()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdVCSUserName::class.java)

    override fun get(receiver: Any?): Any? {
        return (receiver as XdVCSUserName).name
    }

    /**
     * Needs a non-null String: null or another type fails the cast, and a wrong receiver throws
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdVCSUserName).name = (value as String)
    }
}
