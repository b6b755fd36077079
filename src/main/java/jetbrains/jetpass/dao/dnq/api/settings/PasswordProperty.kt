/*
 * Exposes the password property of XdJabberSettings as a mutable property reference object, so
 * generic code can get and set it on an untyped receiver.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object PasswordProperty : MutablePropertyReference1() {
    override val name: String get() = "password"
    /**
     * The descriptor names a no-argument getter that returns a String.
     */
    override fun getSignature(): String = "getPassword()Ljava/lang/String;"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdJabberSettings::class.java)
    override operator fun get(receiver: Any?): Any? = (receiver as XdJabberSettings).password
    /**
     * The value is cast to String?, so null can be written.
     */
    override operator fun set(receiver: Any?, value: Any?) { (receiver as XdJabberSettings).password = value as String?}

}
