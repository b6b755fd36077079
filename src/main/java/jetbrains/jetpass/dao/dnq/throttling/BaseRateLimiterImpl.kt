/*
 * Exposes a rate limiter's on/off switch and its key map's limits as read/write properties for the
 * management interface, on top of the shared RateLimiter base. Each getter reads the current
 * settings object of the limiter or its key map. Each setter builds a changed copy of that object
 * and passes it to updateSettings, so changing one field leaves the others as they were. The
 * cooldown is stored as a single permits-per-period rate, so each of the two cooldown properties
 * rebuilds that rate from its new half and the other half's current value.
 */
package jetbrains.jetpass.dao.dnq.throttling

import java.time.Duration

import jetbrains.jetpass.api.settings.BlockedKeys
import jetbrains.jetpass.core.throttling.KeyMapMaxSizeUpdateException
import jetbrains.jetpass.core.throttling.KeysConcurrentMap
import jetbrains.jetpass.core.throttling.LeakyBucketMap
import jetbrains.jetpass.core.throttling.RateLimiter
import jetbrains.jetpass.core.time.per

abstract class BaseRateLimiterImpl<Key : Any, KeyMap : LeakyBucketMap<Key>, WhiteList : KeysConcurrentMap<Key>>(
        settings: RateLimiter.Settings = RateLimiter.Settings(false),
        keyMap: KeyMap,
        whiteList: WhiteList) : RateLimiter<Key, KeyMap, WhiteList>(settings, keyMap, whiteList), RateLimiterMBean {

    override var enabled: Boolean
        get() = settings.enabled
        set(enable) {
            updateSettings { it.copy(enabled = enable) }
        }

    abstract fun getBlockedState(): BlockedKeys

    override var maxKeyMapSize: Int
        get() = keyMap.settings.maxSize
        set(size) {
            try {
                keyMap.updateSettings({ it.copy(maxSize = size) })
            } catch (ex: KeyMapMaxSizeUpdateException) {
                // A refused size change is rethrown as a coded ThrottlingException that carries
                // both the proposed and the current size, so the management caller gets the error
                // format the throttling code uses everywhere else.
                throw ThrottlingException.cannotDecreaseMapSize(ex.proposedSize, ex.currentSize)
            }

        }

    override var maxFailuresPerKey: Int
        get() = keyMap.settings.maxValuePerKey
        set(maxFailures) {
            keyMap.updateSettings({ it.copy(maxValuePerKey = maxFailures) })
        }

    override var cooldownValue: Int
        get() = keyMap.settings.leaksRate.permits
        set(value) = updateCooldownRate(value, cooldownPeriodSec)

    override var cooldownPeriodSec: Long
        get() = keyMap.settings.leaksRate.period.seconds
        set(value) = updateCooldownRate(cooldownValue, value)

    private fun updateCooldownRate(permits: Int, periodInSec: Long): Unit {
        val period = Duration.ofSeconds(periodInSec)
        keyMap.updateSettings({ it.copy(leaksRate = per(permits, period)) })
    }

    // Keys whose buckets are full, except white-listed ones
    protected val blockedList: Set<Key> get() = keyMap.fullBuckets.minus(whiteList)

    fun clearWhiteList(): Unit = whiteList.clear()
}
