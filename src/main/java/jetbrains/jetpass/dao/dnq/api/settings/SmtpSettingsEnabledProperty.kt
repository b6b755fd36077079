/*
 * Mutable property reference for XdSMTPSettings.enabled; get and set cast the untyped receiver,
 * and set casts the value to Boolean, throwing on null or any other type.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection

internal object SmtpSettingsEnabledProperty : MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(XdSMTPSettings::class.java), "enabled", "getEnabled()Z") {
    override fun get(receiver: Any?) = (receiver as XdSMTPSettings).enabled
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdSMTPSettings).enabled = value as Boolean
    }
}
