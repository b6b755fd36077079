/*
 * Exposes the countToKeep property of XdBackupSettings as a mutable property reference object,
 * with get and set casting the untyped receiver before delegating.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object CountToKeepProperty : MutablePropertyReference1() {
    override val name: String get() = "countToKeep"
    override fun getSignature(): String = "getCountToKeep()I"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdBackupSettings::class.java)
    override fun get(receiver: Any?): Any? = (receiver as XdBackupSettings).countToKeep
    /**
     * Any Number is accepted and narrowed with toInt, so 7L stores 7 and 2.9 stores 2, while null
     * fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {(receiver as XdBackupSettings).countToKeep = (value as Number).toInt()}
}
