/*
 * Function object that reads the cooldown value from the given throttling settings on every call.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.ThrottlingSettings

@Suppress("ClassName")
private class CooldownValueReference(private val settings: ThrottlingSettings) : () -> Int? {
    override fun invoke(): Int? = settings.cooldownValue
}
