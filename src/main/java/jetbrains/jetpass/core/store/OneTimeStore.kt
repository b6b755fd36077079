package jetbrains.jetpass.core.store

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps values under generated tokens. Reading a token consumes its value, and values not read
 * within [timeToLiveMillis] are dropped.
 */
class OneTimeStore<T : Any>(private val timeToLiveMillis: Long = 10 * 60 * 1000L) {
    private class Entry<T>(val value: T, val created: Long)

    private val entries = ConcurrentHashMap<String, Entry<T>>()

    /**
     * The value stored under the token, or null for an unknown, used or expired token.
     */
    operator fun get(token: String): T? = entries.remove(token)?.takeIf { !it.isExpired(System.currentTimeMillis()) }?.value

    fun put(value: T): String {
        val now = System.currentTimeMillis()
        entries.values.removeIf { it.isExpired(now) }
        return UUID.randomUUID().toString().also { entries[it] = Entry(value, now) }
    }

    private fun Entry<T>.isExpired(now: Long) = now - created > timeToLiveMillis
}
