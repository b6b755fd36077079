/*
 * Mutable property reference for the key link of XdSMTPSettings, whose descriptor names XdKeyStore
 * as the getter's return type; set casts to a non-null XdKeyStore, so a null value throws rather
 * than clearing the link.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection

internal object SmtpSettingsKeyProperty : MutablePropertyReference1Impl(
    Reflection.getOrCreateKotlinClass(XdSMTPSettings::class.java),
    "key",
    "getKey()Ljetbrains/jetpass/userManagement/persistence/dnq/XdKeyStore;"
) {
    override fun get(receiver: Any?) = (receiver as XdSMTPSettings).key
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdSMTPSettings).key = value as XdKeyStore
    }
}
