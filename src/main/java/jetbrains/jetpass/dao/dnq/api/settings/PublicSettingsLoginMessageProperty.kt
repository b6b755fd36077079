/*
 * Mutable property reference for XdPublicSettings.loginMessage, letting callers read and assign
 * the message through an untyped receiver.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection

internal object PublicSettingsLoginMessageProperty : MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(XdPublicSettings::class.java), "loginMessage", "getLoginMessage()Ljava/lang/String;") {
    override fun get(receiver: Any?) = (receiver as XdPublicSettings).loginMessage
    /**
     * The cast is to a non-null String, so a null message throws instead of clearing the field.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdPublicSettings).loginMessage = value as String
    }
}
