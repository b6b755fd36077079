/*
 * Exposes the namePrefix property of XdBackupSettings as a mutable property reference object; each
 * access casts the receiver to XdBackupSettings first.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object NamePrefixProperty : MutablePropertyReference1() {
    override val name: String get() = "namePrefix"
    /**
     * The descriptor shows a getter returning java.lang.String.
     */
    override fun getSignature(): String = "getNamePrefix()Ljava/lang/String;"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdBackupSettings::class.java)
    override fun get(receiver: Any?): Any? = (receiver as XdBackupSettings).namePrefix
    /**
     * A null value is allowed through the String? cast and stored as is.
     */
    override fun set(receiver: Any?, value: Any?) {(receiver as XdBackupSettings).namePrefix = value as String?}
}
