/*
 * Exposes the certificateHeader property of XdClientCertAuthSettings as a mutable property
 * reference object, letting generic property code read and write it without a typed receiver.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdClientCertAuthSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object CertificateHeaderProperty : MutablePropertyReference1() {
    override val name: String get() = "certificateHeader"
    override fun getSignature(): String = "getCertificateHeader()Ljava/lang/String;"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdClientCertAuthSettings::class.java)
    override fun get(receiver: Any?): Any? = (receiver as XdClientCertAuthSettings).certificateHeader
    /**
     * The value is cast to non-null String, unlike the nullable string references here, so passing
     * null fails the cast instead of clearing the header.
     */
    override fun set(receiver: Any?, value: Any?) {(receiver as XdClientCertAuthSettings).certificateHeader = value as String}
}
