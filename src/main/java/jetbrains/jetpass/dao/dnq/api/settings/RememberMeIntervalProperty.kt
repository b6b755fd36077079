/*
 * Exposes the rememberMeInterval property of XdInternalSettings as a mutable property reference
 * object, so callers can read and write it through untyped get and set.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object RememberMeIntervalProperty : MutablePropertyReference1() {
    override val name: String get() = "rememberMeInterval"
    /**
     * The descriptor ends in I, so the getter returns a primitive int.
     */
    override fun getSignature(): String = "getRememberMeInterval()I"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdInternalSettings::class.java)
    override fun get(receiver: Any?): Any? = (receiver as XdInternalSettings).rememberMeInterval
    /**
     * Any Number is accepted and truncated by toInt, so 30L stores 30 and 1.5 stores 1.
     */
    override fun set(receiver: Any?, value: Any?) {(receiver as XdInternalSettings).rememberMeInterval = (value as Number).toInt()}

}
