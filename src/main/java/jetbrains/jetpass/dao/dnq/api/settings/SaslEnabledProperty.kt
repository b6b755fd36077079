/*
 * Exposes the saslEnabled property of XdJabberSettings as a mutable property reference object,
 * with get and set casting the receiver to XdJabberSettings.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object SaslEnabledProperty : MutablePropertyReference1() {
    override val name: String get() = "saslEnabled"
    /**
     * Z in the descriptor marks the getter as returning boolean.
     */
    override fun getSignature(): String = "getSaslEnabled()Z"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdJabberSettings::class.java)
    override operator fun get(receiver: Any?): Any? = (receiver as XdJabberSettings).saslEnabled
    /**
     * Only a Boolean passes the cast, so null fails here.
     */
    override operator fun set(receiver: Any?, value: Any?) { (receiver as XdJabberSettings).saslEnabled = value as Boolean}

}
