/*
 * Mutable property reference for XdSMTPSettings.protocol; both accessors cast the receiver to
 * XdSMTPSettings, and set also requires the value to be a non-null String.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection

internal object SmtpSettingsProtocolProperty : MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(XdSMTPSettings::class.java), "protocol", "getProtocol()Ljava/lang/String;") {
    override fun get(receiver: Any?) = (receiver as XdSMTPSettings).protocol
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdSMTPSettings).protocol = value as String
    }
}
