/*
 * Exposes the cronExpression property of XdBackupSettings as a mutable property reference object;
 * generic callers use get and set, and the receiver must be an XdBackupSettings.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object CronExpressionProperty : MutablePropertyReference1() {
    override val name: String get() = "cronExpression"
    /**
     * The descriptor describes a String-returning getter with no arguments.
     */
    override fun getSignature(): String = "getCronExpression()Ljava/lang/String;"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdBackupSettings::class.java)
    override fun get(receiver: Any?): Any? = (receiver as XdBackupSettings).cronExpression
    /**
     * Null passes the String? cast, so the expression can be cleared this way.
     */
    override fun set(receiver: Any?, value: Any?) {(receiver as XdBackupSettings).cronExpression = value as String?}
}
