/*
 * Exposes the captchaSecretKey property of XdInternalSettings as a mutable property reference
 * object; name, signature and owner describe the property, while get and set do the actual access.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object CaptchaSecretKeyProperty : MutablePropertyReference1() {
    override val name: String get() = "captchaSecretKey"
    /**
     * The descriptor shape matches a getter with no arguments and a String result.
     */
    override fun getSignature(): String = "getCaptchaSecretKey()Ljava/lang/String;"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdInternalSettings::class.java)
    override fun get(receiver: Any?): Any? = (receiver as XdInternalSettings).captchaSecretKey
    /**
     * Null is allowed, because the value is cast to String?.
     */
    override fun set(receiver: Any?, value: Any?) {(receiver as XdInternalSettings).captchaSecretKey = value as String?}

}
