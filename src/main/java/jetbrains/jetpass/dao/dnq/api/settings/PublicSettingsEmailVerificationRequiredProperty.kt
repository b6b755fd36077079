/*
 * Exposes XdPublicSettings.emailVerificationRequired as a mutable property reference, so generic
 * code can read and write the flag on an untyped receiver; the name and the JVM getter descriptor
 * (Z is boolean) describe it.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection

internal object PublicSettingsEmailVerificationRequiredProperty : MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(XdPublicSettings::class.java), "emailVerificationRequired", "getEmailVerificationRequired()Z") {
    override fun get(receiver: Any?) = (receiver as XdPublicSettings).emailVerificationRequired
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdPublicSettings).emailVerificationRequired = value as Boolean
    }
}
