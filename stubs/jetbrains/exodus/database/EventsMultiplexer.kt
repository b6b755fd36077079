// Stand-in for the entity store library's entity listeners: listeners per entity type, told about
// added, updated and removed entities before and after the constraint checks and after the commit.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdModel
import mu.KLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Listener on raw entities; every method does nothing unless overridden. */
interface EntityListener {
    fun addedSyncBeforeConstraints(added: Entity) {}
    fun addedSync(added: Entity) {}
    fun addedAsync(added: Entity) {}
    fun updatedSyncBeforeConstraints(old: Entity, current: Entity) {}
    fun updatedSync(old: Entity, current: Entity) {}
    fun updatedAsync(old: Entity, current: Entity) {}
    fun removedSyncBeforeConstraints(removed: Entity) {}
    fun removedSync(removed: Entity) {}
    fun removedAsync(removed: Entity) {}
}

interface IEventsMultiplexer {
    /** Subscribes [listener] to the entities of [entityType] and its subtypes. */
    fun addListener(entityType: String, listener: EntityListener)
    fun removeListener(entityType: String, listener: EntityListener)
}

open class EventsMultiplexer : IEventsMultiplexer {
    enum class Stage { BEFORE_CONSTRAINTS, SYNC, ASYNC }

    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<EntityListener>>()

    override fun addListener(entityType: String, listener: EntityListener) {
        listeners.computeIfAbsent(entityType) { CopyOnWriteArrayList() }.add(listener)
    }

    override fun removeListener(entityType: String, listener: EntityListener) {
        listeners[entityType]?.remove(listener)
    }

    /**
     * Tells the listeners of each changed entity's type (and supertypes). Exceptions of the sync
     * stages propagate to the flush; those of the async stage are logged.
     */
    fun fire(changes: List<TransientEntityChange>, stage: Stage) {
        for (change in changes) {
            val e = change.entity
            for ((type, list) in listeners) {
                if (!XdModel.isTypeOf(e.type, type)) continue
                for (l in list) {
                    try {
                        dispatch(l, change.changeType, stage, e)
                    } catch (ex: Exception) {
                        if (stage != Stage.ASYNC) throw ex
                        logger.error(ex) { "Async listener failed on $change" }
                    }
                }
            }
        }
    }

    private fun dispatch(l: EntityListener, kind: EntityChangeType, stage: Stage, e: Entity) = when (kind) {
        EntityChangeType.ADD -> when (stage) {
            Stage.BEFORE_CONSTRAINTS -> l.addedSyncBeforeConstraints(e)
            Stage.SYNC -> l.addedSync(e)
            Stage.ASYNC -> l.addedAsync(e)
        }
        EntityChangeType.UPDATE -> when (stage) {
            Stage.BEFORE_CONSTRAINTS -> l.updatedSyncBeforeConstraints(e, e)
            Stage.SYNC -> l.updatedSync(e, e)
            Stage.ASYNC -> l.updatedAsync(e, e)
        }
        EntityChangeType.REMOVE -> when (stage) {
            Stage.BEFORE_CONSTRAINTS -> l.removedSyncBeforeConstraints(e)
            Stage.SYNC -> l.removedSync(e)
            Stage.ASYNC -> l.removedAsync(e)
        }
    }

    companion object : KLogging()
}
