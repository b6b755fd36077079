package jetbrains.jetpass.dao.dnq.api.metrics

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.jetpass.api.metrics.Database
import jetbrains.jetpass.api.metrics.Memory
import jetbrains.jetpass.spring.bean
import org.springframework.stereotype.Component

/**
 * Figures of the running JVM and of the store, taken anew on every read.
 */
@Component
class JetPassMetricsFactory : MetricsFactory {
    private val store by bean<PersistentEntityStoreImpl>()

    override val memoryMetrics: Memory
        get() = Runtime.getRuntime().run { MemoryMetrics(maxMemory(), totalMemory(), totalMemory() - freeMemory()) }

    override val databaseMetrics: Database
        get() = DatabaseMetrics(store.snapshot().size, store.environment.environmentConfig.envIsReadonly)
}

/**
 * Heap sizes in bytes: the most the JVM may use, what it holds now, and what is in use.
 */
class MemoryMetrics(val max: Long, val allocated: Long, val used: Long) : Memory

/**
 * The number of stored entities and whether the store refuses writes.
 */
class DatabaseMetrics(val entityCount: Int, val isReadonly: Boolean) : Database
