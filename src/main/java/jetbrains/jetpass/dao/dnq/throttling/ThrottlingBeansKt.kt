@file:JvmName("ThrottlingBeansKt")

package jetbrains.jetpass.dao.dnq.throttling

import jetbrains.jetpass.core.throttling.LeakyBucketMap
import jetbrains.jetpass.core.time.hours
import jetbrains.jetpass.core.time.per
import jetbrains.jetpass.userManagement.persistence.dnq.XdThrottlingSettings

/**
 * Defaults are disabled, up to 10000 tracked keys, three failures per key, and three leaks every
 * six hours.
 */
val defaultLeakyBucketMapSettings = LeakyBucketMap.Settings(
        enabled = false,
        maxSize = 10000,
        leaksRate = per(3, 6.hours),
        maxValuePerKey = 3)

/**
 * Replaces every key map setting with the defaults, whatever was changed before.
 */
fun <Key : Any> LeakyBucketMap<Key>.resetSettings(): Unit {
    updateSettings({ defaultLeakyBucketMapSettings })
}

/**
 * Applies the stored switch and trusted keys of [settings]: the white list is replaced by them.
 */
fun UsernameRateLimiter.applyStoredSettings(settings: XdThrottlingSettings) {
    enabled = settings.enabled
    clearWhiteList()
    settings.trustedKeys.forEach { addToWhiteList(it) }
}
