package jetbrains.jetpass.dao.dnq.throttling

/**
 * Management view of a rate limiter, with its white and blocked lists exposed as strings.
 */
interface RateLimiterMBean {

    var enabled: Boolean
    var maxKeyMapSize: Int
    var maxFailuresPerKey: Int
    var cooldownValue: Int
    var cooldownPeriodSec: Long

    val whiteListStrings: Iterable<String>
    val blockedListStrings: Iterable<String>
    fun addToWhiteList(key: String): Boolean
    fun removeFromWhiteList(key: String): Boolean

}
