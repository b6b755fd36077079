/*
 * Exposes the captchaPublicKey property of XdInternalSettings as a mutable property reference
 * object; get and set cast the untyped receiver and value, then delegate to the real property.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object CaptchaPublicKeyProperty : MutablePropertyReference1() {
    override val name: String get() = "captchaPublicKey"
    /**
     * The JVM descriptor names a no-argument getter returning java.lang.String.
     */
    override fun getSignature(): String = "getCaptchaPublicKey()Ljava/lang/String;"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdInternalSettings::class.java)
    override fun get(receiver: Any?): Any? = (receiver as XdInternalSettings).captchaPublicKey
    /**
     * A null value passes the String? cast and is written through.
     */
    override fun set(receiver: Any?, value: Any?) {(receiver as XdInternalSettings).captchaPublicKey = value as String?}

}
