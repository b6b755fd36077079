/*
 * Mutable property reference for XdSMTPSettings.from, read and written through an untyped
 * receiver; set needs a non-null String value, otherwise the cast throws.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection

internal object SmtpSettingsFromProperty : MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(XdSMTPSettings::class.java), "from", "getFrom()Ljava/lang/String;") {
    override fun get(receiver: Any?) = (receiver as XdSMTPSettings).from
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdSMTPSettings).from = value as String
    }
}
