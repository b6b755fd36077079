/*
 * Exposes the archiveType property of XdBackupSettings as a mutable property reference object, so
 * code that takes a KMutableProperty1 can read and write it through get and set.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object ArchiveTypeProperty : MutablePropertyReference1() {
    override val name: String get() = "archiveType"
    override fun getSignature(): String = "getArchiveType()Ljava/lang/String;"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdBackupSettings::class.java)
    /**
     * Casting the receiver fails for anything other than an XdBackupSettings.
     */
    override fun get(receiver: Any?): Any? = (receiver as XdBackupSettings).archiveType
    /**
     * The value is cast to String?, so null is stored rather than rejected.
     */
    override fun set(receiver: Any?, value: Any?) {(receiver as XdBackupSettings).archiveType = value as String?}
}
