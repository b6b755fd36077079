/*
 * Exposes the serviceName property of XdJabberSettings as a mutable property reference object
 * usable by generic property-handling code.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object ServiceNameProperty : MutablePropertyReference1() {
    override val name: String get() = "serviceName"
    /**
     * The descriptor matches a no-argument getter returning java.lang.String.
     */
    override fun getSignature(): String = "getServiceName()Ljava/lang/String;"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdJabberSettings::class.java)
    override operator fun get(receiver: Any?): Any? = (receiver as XdJabberSettings).serviceName
    /**
     * Null is written through, since the value is cast to String?.
     */
    override operator fun set(receiver: Any?, value: Any?) { (receiver as XdJabberSettings).serviceName = value as String?}

}
