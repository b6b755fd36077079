/*
 * Gives generic code read and write access to XdSMTPSettings.host via a property reference; the
 * receiver must be XdSMTPSettings and a written value a non-null String.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection

internal object SmtpSettingsHostProperty : MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(XdSMTPSettings::class.java), "host", "getHost()Ljava/lang/String;") {
    override fun get(receiver: Any?) = (receiver as XdSMTPSettings).host
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdSMTPSettings).host = value as String
    }
}
