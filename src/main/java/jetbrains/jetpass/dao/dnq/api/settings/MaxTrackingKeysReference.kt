/*
 * Function object that reads the maximum number of tracked keys from the given throttling settings
 * on every call.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.ThrottlingSettings

@Suppress("ClassName")
private class MaxTrackingKeysReference(private val settings: ThrottlingSettings) : () -> Int? {
    override fun invoke(): Int? = settings.maxTrackingKeys
}
