/*
 * Counts login attempts and failed logins separately per module name, each in a concurrent map of
 * atomic counters, so any thread may increment or read.
 */
package jetbrains.jetpass.auth.module.dnq.metrics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Named

/**
 * Counts login attempts and failed logins per auth module.
 */
@Named
class AuthMetrics {
    private val logins = ConcurrentHashMap<String, AtomicLong>()
    private val failedLogins = ConcurrentHashMap<String, AtomicLong>()

    fun incLoginMeter(moduleName: String) {
        // computeIfAbsent creates the counter on the first call for a module, so that call leaves
        // it at 1.
        logins.computeIfAbsent(moduleName) { AtomicLong() }.incrementAndGet()
    }

    fun incFailedLoginMeter(moduleName: String) {
        failedLogins.computeIfAbsent(moduleName) { AtomicLong() }.incrementAndGet()
    }

    fun getLoginCount(moduleName: String): Long = logins[moduleName]?.get() ?: 0

    fun getFailedLoginCount(moduleName: String): Long = failedLogins[moduleName]?.get() ?: 0
}
