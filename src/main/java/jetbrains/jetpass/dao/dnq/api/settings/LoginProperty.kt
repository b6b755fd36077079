/*
 * Exposes the login property of XdJabberSettings as a mutable property reference object for code
 * that works with properties generically.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object LoginProperty : MutablePropertyReference1() {
    override val name: String get() = "login"
    /**
     * The descriptor denotes a no-argument getter with a String result.
     */
    override fun getSignature(): String = "getLogin()Ljava/lang/String;"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdJabberSettings::class.java)
    override operator fun get(receiver: Any?): Any? = (receiver as XdJabberSettings).login
    /**
     * Null is accepted here, since the cast target is String?.
     */
    override operator fun set(receiver: Any?, value: Any?) { (receiver as XdJabberSettings).login = value as String?}

}
