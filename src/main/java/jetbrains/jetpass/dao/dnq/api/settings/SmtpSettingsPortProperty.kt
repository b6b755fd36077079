/*
 * Mutable property reference for XdSMTPSettings.port, described by an int getter descriptor (I).
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection

internal object SmtpSettingsPortProperty : MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(XdSMTPSettings::class.java), "port", "getPort()I") {
    override fun get(receiver: Any?) = (receiver as XdSMTPSettings).port
    /**
     * Set accepts any Number and narrows it with toInt, so 587L stores 587; a null value throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdSMTPSettings).port = (value as Number).toInt()
    }
}
