/*
 * Declares what a Spring JMX exporter publishes for a rate limiter: five read/write tuning values,
 * two read-only key lists given as strings, and operations that add or remove one white-listed key
 * given as a string.
 */
package jetbrains.jetpass.dao.dnq.throttling

import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation

interface RateLimiterMBean {

    @get:ManagedAttribute @set:ManagedAttribute
    var enabled: Boolean
    @get:ManagedAttribute @set:ManagedAttribute
    var maxKeyMapSize: Int
    @get:ManagedAttribute @set:ManagedAttribute
    var maxFailuresPerKey: Int
    @get:ManagedAttribute @set:ManagedAttribute
    var cooldownValue: Int
    @get:ManagedAttribute @set:ManagedAttribute
    var cooldownPeriodSec: Long

    @get:ManagedAttribute
    val whiteListStrings: Iterable<String>
    @get:ManagedAttribute
    val blockedListStrings: Iterable<String>
    @ManagedOperation
    fun addToWhiteList(key: String): Boolean
    @ManagedOperation
    fun removeFromWhiteList(key: String): Boolean

}
