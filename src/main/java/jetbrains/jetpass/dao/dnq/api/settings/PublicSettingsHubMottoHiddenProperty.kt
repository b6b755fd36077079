/*
 * Wraps XdPublicSettings.hubMottoHidden as a mutable property reference whose get and set cast the
 * untyped receiver; set also casts the value to Boolean, so a null or non-Boolean value throws.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection

internal object PublicSettingsHubMottoHiddenProperty : MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(XdPublicSettings::class.java), "hubMottoHidden", "getHubMottoHidden()Z") {
    override fun get(receiver: Any?) = (receiver as XdPublicSettings).hubMottoHidden
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdPublicSettings).hubMottoHidden = value as Boolean
    }
}
