/*
 * Exposes the enabled property of XdJabberSettings as a mutable property reference object, usable
 * wherever a KMutableProperty1 is expected.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object EnabledProperty : MutablePropertyReference1() {
    override val name: String get() = "enabled"
    /**
     * Z in the descriptor marks a boolean getter.
     */
    override fun getSignature(): String = "getEnabled()Z"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdJabberSettings::class.java)
    override operator fun get(receiver: Any?): Any? = (receiver as XdJabberSettings).enabled
    /**
     * The value must be a Boolean, so null or any other type fails the cast.
     */
    override operator fun set(receiver: Any?, value: Any?) { (receiver as XdJabberSettings).enabled = value as Boolean}

}
