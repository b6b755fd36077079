/*
 * Function reference bound to one ThrottlingSettings instance that yields its maxFailuresPerKey;
 * the overrides report the owner class, getter name and a descriptor whose return type is the
 * boxed Integer.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.ThrottlingSettings
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Arity 0 because the receiver is fixed at construction, so invoke takes no arguments.
 */
internal class ThrottlingSettingsMaxFailuresPerKeyReference(settings: ThrottlingSettings) : FunctionReference(0, settings), Function0<Any?> {
    override fun invoke() = (this.receiver as ThrottlingSettings).maxFailuresPerKey

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(ThrottlingSettings::class.java)

    override val name: String get() = "getMaxFailuresPerKey"

    override fun getSignature() = "getMaxFailuresPerKey()Ljava/lang/Integer;"
}
