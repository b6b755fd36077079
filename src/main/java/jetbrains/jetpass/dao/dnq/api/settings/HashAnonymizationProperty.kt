/*
 * Exposes the hashAnonymization property of XdInternalSettings as a mutable property reference
 * object that casts its untyped arguments and delegates to the real property.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object HashAnonymizationProperty : MutablePropertyReference1() {
    override val name: String get() = "hashAnonymization"
    /**
     * The trailing Z means the getter returns a primitive boolean.
     */
    override fun getSignature(): String = "getHashAnonymization()Z"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdInternalSettings::class.java)
    override fun get(receiver: Any?): Any? = (receiver as XdInternalSettings).hashAnonymization
    /**
     * Only a Boolean value is accepted, and null fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {(receiver as XdInternalSettings).hashAnonymization = value as Boolean}

}
