package jetbrains.jetpass.core.throttling

import java.util.concurrent.ConcurrentHashMap

/**
 * A concurrent set of keys, used for white lists.
 */
open class KeysConcurrentMap<K>() : Iterable<K> {
    private val keys: MutableSet<K> = ConcurrentHashMap.newKeySet()

    /**
     * True when the key was not there before.
     */
    fun put(key: K): Boolean = keys.add(key)

    fun remove(key: K): Boolean = keys.remove(key)

    operator fun contains(key: K): Boolean = key in keys

    fun clear() = keys.clear()

    override fun iterator(): Iterator<K> = keys.iterator()
}
