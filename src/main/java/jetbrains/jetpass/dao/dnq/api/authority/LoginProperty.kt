/*
 * Acts as a mutable property reference to XdUser.login. It exposes the name, the getter descriptor
 * and the owning class, along with untyped get and set.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object LoginProperty : MutablePropertyReference1() {
    override val name: String get() = "login"

    override fun getSignature(): String = "getLogin()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdUser::class.java)

    override fun get(receiver: Any?): Any? {
        return (receiver as XdUser).login
    }

    /**
     * The value must be a non-null String: null or any other type fails the cast before the login
     * is assigned.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdUser).login = (value as String)
    }
}
