package jetbrains.jetpass.core.throttling

import java.util.concurrent.ConcurrentHashMap
import jetbrains.jetpass.core.time.Rate
import mu.KLogging

/**
 * One leaky bucket per key. Each counted event adds one unit to the key's bucket; a bucket holding
 * [Settings.maxValuePerKey] units is full. Every [Rate.period] of [Settings.leaksRate], each
 * bucket leaks [Rate.permits] units, and empty buckets are dropped. At most [Settings.maxSize]
 * keys are tracked.
 */
open class LeakyBucketMap<Key : Any>(settings: Settings) {

    data class Settings(val enabled: Boolean, val maxSize: Int, val leaksRate: Rate, val maxValuePerKey: Int)

    @Volatile
    var settings: Settings = settings
        private set

    private val buckets = ConcurrentHashMap<Key, Int>()

    @Volatile
    private var lastLeak = System.currentTimeMillis()

    /**
     * Throws [KeyMapMaxSizeUpdateException] when the new maximum size is below the number of
     * tracked keys.
     */
    @Synchronized
    fun updateSettings(transform: (Settings) -> Settings) {
        leakElapsed()
        val updated = transform(settings)
        if (updated.maxSize < buckets.size) {
            throw KeyMapMaxSizeUpdateException(updated.maxSize, buckets.size)
        }
        settings = updated
    }

    /**
     * Milliseconds until the next leak.
     */
    val cooldownDelay: Long
        get() {
            leakElapsed()
            return (lastLeak + periodMillis - System.currentTimeMillis()).coerceAtLeast(0)
        }

    val fullBuckets: Set<Key>
        get() {
            leakElapsed()
            return buckets.filterValues { it >= settings.maxValuePerKey }.keys
        }

    fun isFull(key: Key): Boolean {
        leakElapsed()
        return (buckets[key] ?: 0) >= settings.maxValuePerKey
    }

    /**
     * Whether the key can be counted: it is tracked already or the map has room for it.
     */
    fun canTrack(key: Key): Boolean = buckets.containsKey(key) || buckets.size < settings.maxSize

    /**
     * Adds one unit to the key's bucket; false when the key is new and the map is full.
     */
    @Synchronized
    fun add(key: Key): Boolean {
        leakElapsed()
        if (!canTrack(key)) return false
        val value = buckets.merge(key, 1, Int::plus)!!
        if (value == settings.maxValuePerKey) {
            logger.info { "Key ${keyToString(key)} reached ${settings.maxValuePerKey} and is blocked until it leaks" }
        }
        return true
    }

    /**
     * Removes [amount] units from the key's bucket.
     */
    fun leak(key: Key, amount: Int) {
        buckets.computeIfPresent(key) { _, value -> (value - amount).takeIf { it > 0 } }
    }

    /**
     * The key as shown in reports.
     */
    open fun keyToString(key: Key): String = key.toString()

    private val periodMillis get() = settings.leaksRate.period.toMillis().coerceAtLeast(1)

    @Synchronized
    private fun leakElapsed() {
        val periods = (System.currentTimeMillis() - lastLeak) / periodMillis
        if (periods > 0) {
            lastLeak += periods * periodMillis
            val amount = (periods * settings.leaksRate.permits).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            buckets.keys.forEach { leak(it, amount) }
        }
    }

    companion object : KLogging()
}
