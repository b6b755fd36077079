/*
 * Exposes the sessionInterval property of XdInternalSettings as a mutable property reference
 * object, delegating get and set to the typed property after casting.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object SessionIntervalProperty : MutablePropertyReference1() {
    override val name: String get() = "sessionInterval"
    override fun getSignature(): String = "getSessionInterval()I"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdInternalSettings::class.java)
    override fun get(receiver: Any?): Any? = (receiver as XdInternalSettings).sessionInterval
    /**
     * Any Number works and is narrowed with toInt, so 60L stores 60 and 2.9 stores 2, while null
     * fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {(receiver as XdInternalSettings).sessionInterval = (value as Number).toInt()}

}
