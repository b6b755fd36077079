/*
 * Exposes the host property of XdJabberSettings as a mutable property reference object, whose get
 * and set forward to the typed property after casting.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object HostProperty : MutablePropertyReference1() {
    override val name: String get() = "host"
    /**
     * The descriptor matches a getter returning java.lang.String.
     */
    override fun getSignature(): String = "getHost()Ljava/lang/String;"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdJabberSettings::class.java)
    override operator fun get(receiver: Any?): Any? = (receiver as XdJabberSettings).host
    /**
     * Because the value is cast to String?, null is written through.
     */
    override operator fun set(receiver: Any?, value: Any?) { (receiver as XdJabberSettings).host = value as String?}

}
