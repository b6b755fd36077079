/*
 * Property reference giving read and write access to XdSMTPSettings.password through an untyped
 * receiver; set accepts only a non-null String, and anything else fails the cast.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection

internal object SmtpSettingsPasswordProperty : MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(XdSMTPSettings::class.java), "password", "getPassword()Ljava/lang/String;") {
    override fun get(receiver: Any?) = (receiver as XdSMTPSettings).password
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdSMTPSettings).password = value as String
    }
}
