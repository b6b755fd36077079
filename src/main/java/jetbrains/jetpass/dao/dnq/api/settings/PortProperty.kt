/*
 * Exposes the port property of XdJabberSettings as a mutable property reference object that
 * forwards get and set to the typed property.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object PortProperty : MutablePropertyReference1() {
    override val name: String get() = "port"
    override fun getSignature(): String = "getPort()I"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdJabberSettings::class.java)
    override operator fun get(receiver: Any?): Any? = (receiver as XdJabberSettings).port
    /**
     * Any Number is narrowed with toInt, so 8080L stores 8080, while a null value fails the cast.
     */
    override operator fun set(receiver: Any?, value: Any?) { (receiver as XdJabberSettings).port = (value as Number).toInt()}

}
