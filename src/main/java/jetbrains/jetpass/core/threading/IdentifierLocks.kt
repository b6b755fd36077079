package jetbrains.jetpass.core.threading

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * One lock per identifier: actions for the same identifier run one at a time, actions for
 * different identifiers run in parallel. A lock left unused for [evictionTimeoutMillis] is dropped.
 */
class IdentifierLocks<K>(private val evictionTimeoutMillis: Long) {
    private class Entry {
        val lock = ReentrantLock()
        var holders = 0
        var lastUsed = System.currentTimeMillis()
    }

    private val entries = HashMap<K?, Entry>()

    fun <T> lock(id: K?, action: () -> T): T {
        val entry = synchronized(entries) {
            val now = System.currentTimeMillis()
            entries.values.removeIf { it.holders == 0 && now - it.lastUsed > evictionTimeoutMillis }
            entries.getOrPut(id) { Entry() }.also { it.holders++ }
        }
        try {
            return entry.lock.withLock(action)
        } finally {
            synchronized(entries) {
                entry.holders--
                entry.lastUsed = System.currentTimeMillis()
            }
        }
    }
}
