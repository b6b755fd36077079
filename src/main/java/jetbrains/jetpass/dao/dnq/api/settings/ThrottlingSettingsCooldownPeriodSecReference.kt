/*
 * Bound, zero-argument function reference to ThrottlingSettings.getCooldownPeriodSec: the settings
 * object passed in becomes the receiver, and the overrides supply the owner, name and JVM
 * signature that reflection reads.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.ThrottlingSettings
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ThrottlingSettingsCooldownPeriodSecReference(settings: ThrottlingSettings) : FunctionReference(0, settings), Function0<Any?> {
    /**
     * Reads the value from the bound receiver on each call rather than capturing it at
     * construction.
     */
    override fun invoke() = (this.receiver as ThrottlingSettings).cooldownPeriodSec

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(ThrottlingSettings::class.java)

    override val name: String get() = "getCooldownPeriodSec"

    override fun getSignature() = "getCooldownPeriodSec()Ljava/lang/Long;"

}
