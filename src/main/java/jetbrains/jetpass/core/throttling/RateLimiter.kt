package jetbrains.jetpass.core.throttling

/**
 * Limits the actions run for a key: each completed action counts against the key's bucket in
 * [keyMap] unless the action calls [LimiterSession.dontLimit], and a key whose bucket is full is
 * refused. Throttling is off unless the limiter's or the key map's settings enable it; a null key
 * and white-listed keys are never throttled.
 */
abstract class RateLimiter<Key : Any, KeyMap : LeakyBucketMap<Key>, WhiteList : KeysConcurrentMap<Key>>(
        settings: Settings,
        val keyMap: KeyMap,
        val whiteList: WhiteList) {

    data class Settings(val enabled: Boolean)

    @Volatile
    var settings: Settings = settings
        private set

    fun updateSettings(transform: (Settings) -> Settings) {
        synchronized(this) { settings = transform(settings) }
    }

    /**
     * Handed to the action; [dontLimit] keeps the current run from counting.
     */
    class LimiterSession {
        internal var limited = true

        fun dontLimit() {
            limited = false
        }
    }

    /**
     * Runs [action] for the key given by [keySupplier]. Throws [RateExceededException] when the
     * key's bucket is full and [MaxSizeExceededException] when the key is new and the key map is
     * full; a verified captcha lets the action run in both cases.
     */
    fun <T> execute(keySupplier: () -> Key?, isCaptchaVerified: Boolean, action: LimiterSession.() -> T): T {
        val session = LimiterSession()
        val key = if (settings.enabled || keyMap.settings.enabled) keySupplier() else null
        if (key == null || key in whiteList) {
            return session.action()
        }
        if (!isCaptchaVerified) {
            if (keyMap.isFull(key)) throw RateExceededException()
            if (!keyMap.canTrack(key)) throw MaxSizeExceededException()
        }
        return session.action().also {
            if (session.limited) keyMap.add(key)
        }
    }
}
