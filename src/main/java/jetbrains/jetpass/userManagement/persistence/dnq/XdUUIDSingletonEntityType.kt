package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.query.firstOrNull

/**
 * The type of an entity kind with exactly one instance (settings, metrics, the global project,
 * ...). The instance is made on first use, and the bootstrap (see [initRoots]) makes all of
 * them when the store is new. Both spellings callers use are offered: [instance] and
 * [getInstance].
 */
abstract class XdUUIDSingletonEntityType<T : XdUUIDObject> : XdUUIDObjectNaturalEntityType<T>() {

    /** Fills a new instance with its defaults. */
    open fun T.initSingleton() {}

    @get:JvmName("instanceValue")
    val instance: T get() = getInstance()

    fun getInstance(): T = entityStore.transactional { all().firstOrNull() ?: new { initSingleton() } }
}
