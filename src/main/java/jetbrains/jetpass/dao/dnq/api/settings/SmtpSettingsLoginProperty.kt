/*
 * Mutable property reference for XdSMTPSettings.login; get returns the stored login and set casts
 * both receiver and value, so a null or non-String value throws.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection

internal object SmtpSettingsLoginProperty : MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(XdSMTPSettings::class.java), "login", "getLogin()Ljava/lang/String;") {
    override fun get(receiver: Any?) = (receiver as XdSMTPSettings).login
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdSMTPSettings).login = value as String
    }
}
