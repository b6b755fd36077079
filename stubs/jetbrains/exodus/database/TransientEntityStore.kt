// Stand-in for the entity store library's transactional layer: the in-memory store, per-thread
// sessions with copy-on-write changes, flush (listeners, constraints), commit and rollback.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.EntityState
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.exodus.query.QueryEngine
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

interface TransientStoreSession {
    val store: TransientEntityStore
    val isReadonly: Boolean
    val isOpened: Boolean

    /** Runs listeners and constraint checks for the changes since the last flush; the session stays open. */
    fun flush()

    /** Flushes, then makes all changes of the session visible to other sessions and closes it. */
    fun commit()

    /** Discards all changes of the session and closes it. */
    fun abort()
}

/** Told about each commit with changes, on the committing thread, right after the commit. */
interface TransientStoreSessionListener {
    fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}
}

enum class EntityChangeType { ADD, UPDATE, REMOVE }

/** The targets added to and removed from one link of an entity. */
class LinkChange(val linkName: String, val addedEntities: List<Entity>, val removedEntities: List<Entity>)

/** The change of one entity: what kind, which properties (with their old values; all of them for a removal) and which links changed. */
class TransientEntityChange(
    val entity: Entity,
    val changeType: EntityChangeType,
    val oldValues: Map<String, Any?>,
    val changedLinks: Map<String, LinkChange>
) {
    val changedProperties: Set<String> get() = oldValues.keys
    override fun toString() = "$changeType ${entity.type} ${entity.id} ${oldValues.keys + changedLinks.keys}"
}

/**
 * The store: committed state in [persistentStore], one session per transaction bound to the thread
 * that opened it, entity listeners ([eventsMultiplexer]) and session listeners.
 */
open class TransientEntityStore(val persistentStore: PersistentEntityStoreImpl = PersistentEntityStoreImpl()) {
    val queryEngine = QueryEngine()
    val eventsMultiplexer = EventsMultiplexer()
    internal val sessionListeners = CopyOnWriteArrayList<TransientStoreSessionListener>()
    internal val asyncExecutor = Executors.newSingleThreadExecutor { Thread(it, "entity-store-async").apply { isDaemon = true } }

    fun addListener(listener: TransientStoreSessionListener) = sessionListeners.addIfAbsent(listener)

    fun removeListener(listener: TransientStoreSessionListener) = sessionListeners.remove(listener)

    /** The session of this thread, or null outside a transaction. */
    val threadSession: TransientStoreSession? get() = currentImpl()

    /** Opens a session and makes it current on this thread; the previous one comes back on commit/abort. */
    fun beginSession(readonly: Boolean = false): TransientStoreSession = TransientSessionImpl(this, readonly, current.get()).also { current.set(it) }

    /**
     * Runs [block] in the current session of this thread when there is one (unless [isNew]); otherwise
     * in a new session committed at the end, or aborted when the block throws.
     */
    fun <T> transactional(readonly: Boolean = false, isNew: Boolean = false, block: (TransientStoreSession) -> T): T {
        currentImpl()?.let { if (!isNew) return block(it) }
        val session = beginSession(readonly)
        try {
            val result = block(session)
            session.commit()
            return result
        } catch (e: Throwable) {
            if (session.isOpened) session.abort()
            throw e
        }
    }

    /** Stops the thread that delivers asynchronous entity events. */
    fun close() = asyncExecutor.shutdown()

    internal fun currentImpl(): TransientSessionImpl? = current.get()?.takeIf { it.store === this }

    /** The state of [id] as the current session sees it, or the committed state outside a transaction. */
    fun read(id: PersistentEntityId): EntityState? = currentImpl()?.state(id) ?: persistentStore.get(id)

    /** The live entities of the accepted types, in creation order, as this thread sees them. */
    fun entities(acceptType: (String) -> Boolean): List<Entity> {
        val session = currentImpl()
        val accepted = HashMap<Int, Boolean>()
        fun accept(id: PersistentEntityId) = accepted.getOrPut(id.typeId) { acceptType(persistentStore.getEntityType(id.typeId)) }
        val result = ArrayList<Entity>()
        for ((id, state) in persistentStore.snapshot()) {
            if (accept(id) && !(session?.working?.get(id) ?: state).removed) result += StoreEntity(this, id)
        }
        session?.created?.forEach { if (accept(it) && session.state(it)?.removed == false) result += StoreEntity(this, it) }
        return result
    }

    /** The session changes go to; writing outside a transaction is an error. */
    fun writeSession(): TransientSessionImpl = currentImpl() ?: throw IllegalStateException("No current transaction to write in")

    companion object {
        internal val current = ThreadLocal<TransientSessionImpl?>()

        /** The session of this thread in any store, or null. */
        @JvmStatic
        val currentSession: TransientStoreSession? get() = current.get()
    }
}

/** A handle on a stored entity; equal handles have the same id. Reads go through the current session. */
class StoreEntity(val store: TransientEntityStore, override val id: PersistentEntityId) : Entity {
    override val type: String get() = store.persistentStore.getEntityType(id.typeId)
    private val state: EntityState? get() = store.read(id)
    override fun getProperty(name: String): Any? = state?.props?.get(name)
    override fun getLinks(name: String): List<Entity> =
        state?.links?.get(name)?.filter { store.read(it)?.removed == false }?.map { StoreEntity(store, it) } ?: emptyList()

    val isNew: Boolean get() = store.currentImpl()?.created?.contains(id) == true
    val isRemoved: Boolean get() = state?.removed != false

    private fun mutable() = store.writeSession().mutable(id)
    fun setProperty(name: String, value: Any?) {
        if (getProperty(name) != value) mutable().props.apply { if (value == null) remove(name) else put(name, value) }
    }
    fun addLink(name: String, target: Entity): Boolean =
        target.id !in (state?.links?.get(name) ?: emptySet()) && mutable().links.getOrPut(name) { LinkedHashSet() }.add(target.id as PersistentEntityId)
    fun removeLink(name: String, target: Entity): Boolean {
        if (target.id !in (state?.links?.get(name) ?: emptySet())) return false
        val links = mutable().links
        return links[name]!!.remove(target.id).also { if (links[name]!!.isEmpty()) links.remove(name) }
    }
    /** The stored links of this entity by DB name, removed targets included. */
    val rawLinks: Map<String, Set<PersistentEntityId>> get() = state?.links ?: emptyMap()
    fun markRemoved() { mutable().removed = true }

    override fun equals(other: Any?) = other is StoreEntity && other.id == id && other.store === store
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[$id]"
}

/**
 * A session: copies of the entities it changed ([working]), their states at the start of the
 * transaction ([origin]) and at the last flush ([baseline]; change tracking reads this one).
 */
class TransientSessionImpl internal constructor(
    override val store: TransientEntityStore,
    override val isReadonly: Boolean,
    private val outer: TransientSessionImpl?
) : TransientStoreSession {
    internal val working = HashMap<PersistentEntityId, EntityState>()
    private val origin = LinkedHashMap<PersistentEntityId, EntityState?>()
    private val baseline = LinkedHashMap<PersistentEntityId, EntityState?>()
    internal val created = LinkedHashSet<PersistentEntityId>()
    override var isOpened = true
        private set
    private var flushing = false

    internal fun state(id: PersistentEntityId): EntityState? = working[id] ?: store.persistentStore.get(id)

    internal fun mutable(id: PersistentEntityId): EntityState {
        check(isOpened) { "Transaction is already finished" }
        if (!baseline.containsKey(id)) {
            val current = state(id)
            if (current == null || current.removed) throw EntityRemovedInDatabaseException("Entity $id is removed")
            baseline[id] = current
            origin.putIfAbsent(id, current)
            working[id] = current.copy()
        }
        return working.getValue(id)
    }

    /** Creates an entity of [type] in this session. */
    fun newEntity(type: String): StoreEntity {
        check(isOpened) { "Transaction is already finished" }
        val id = store.persistentStore.newEntityId(type)
        baseline[id] = null
        origin[id] = null
        working[id] = EntityState()
        created += id
        return StoreEntity(store, id)
    }

    /** The state of [id] at the last flush (or when the transaction began); null when it did not exist. */
    fun baselineState(id: PersistentEntityId): EntityState? = if (baseline.containsKey(id)) baseline[id] else state(id)

    private fun diff(id: PersistentEntityId, before: EntityState?): TransientEntityChange? {
        val after = working[id] ?: return null
        val entity = StoreEntity(store, id)
        if (before == null && after.removed) return null
        // A removal carries every value the entity had, since the entity can't be read after the commit.
        if (after.removed) return TransientEntityChange(entity, EntityChangeType.REMOVE, before!!.props.toMap(), emptyMap())
        val old = before ?: EntityState()
        val props = (old.props.keys + after.props.keys).filter { !sameValue(old.props[it], after.props[it]) }.associateWith { old.props[it] }
        val links = (old.links.keys + after.links.keys).mapNotNull { name ->
            val was = old.links[name] ?: emptySet<PersistentEntityId>()
            val now = after.links[name] ?: emptySet<PersistentEntityId>()
            if (was == now) null
            else name to LinkChange(name, (now - was).map { StoreEntity(store, it) }, (was - now).map { StoreEntity(store, it) })
        }.toMap()
        val type = if (before == null) EntityChangeType.ADD else EntityChangeType.UPDATE
        return if (type == EntityChangeType.UPDATE && props.isEmpty() && links.isEmpty()) null else TransientEntityChange(entity, type, props, links)
    }

    /** The changes since the last flush. */
    fun pendingChanges(): List<TransientEntityChange> = baseline.mapNotNull { (id, before) -> diff(id, before) }

    override fun flush() {
        check(isOpened) { "Transaction is already finished" }
        if (flushing) return
        val changes = pendingChanges()
        if (changes.isEmpty()) return
        if (isReadonly || store.persistentStore.environment.environmentConfig.envIsReadonly) {
            revert()
            throw ReadonlyTransactionException(if (isReadonly) "Can't write in a read-only transaction" else "The store is read-only")
        }
        flushing = true
        try {
            store.eventsMultiplexer.fire(changes, EventsMultiplexer.Stage.BEFORE_CONSTRAINTS)
            val checked = pendingChanges()
            kotlinx.dnq.XdModel.checkConstraints(this, checked)
            store.eventsMultiplexer.fire(checked, EventsMultiplexer.Stage.SYNC)
            baseline.clear()
        } finally {
            flushing = false
        }
    }

    /** Puts back the state of the last flush. */
    private fun revert() {
        for ((id, before) in baseline) {
            if (before == null) { working.remove(id); created.remove(id); origin.remove(id) } else working[id] = before
        }
        baseline.clear()
    }

    override fun commit() {
        flush()
        val changes = origin.mapNotNull { (id, before) -> diff(id, before) }
        // Field by field on top of the committed state, so that concurrent commits to other
        // fields of the same entity are kept.
        store.persistentStore.apply(changes.associate { change ->
            val id = change.entity.id as PersistentEntityId
            val now = working.getValue(id)
            id to { committed: EntityState? ->
                when (change.changeType) {
                    EntityChangeType.REMOVE -> null
                    EntityChangeType.ADD -> now
                    EntityChangeType.UPDATE -> (committed ?: now).copy().apply {
                        change.oldValues.keys.forEach { if (now.props.containsKey(it)) props[it] = now.props[it] else props.remove(it) }
                        change.changedLinks.values.forEach { lc ->
                            val set = links.getOrPut(lc.linkName) { LinkedHashSet() }
                            lc.removedEntities.forEach { set.remove(it.id) }
                            lc.addedEntities.forEach { set.add(it.id as PersistentEntityId) }
                            if (set.isEmpty()) links.remove(lc.linkName)
                        }
                    }
                }
            }
        })
        close()
        if (changes.isNotEmpty()) {
            val set = LinkedHashSet(changes)
            store.sessionListeners.forEach { it.flushed(this, set) }
            store.asyncExecutor.execute { store.eventsMultiplexer.fire(changes, EventsMultiplexer.Stage.ASYNC) }
        }
    }

    override fun abort() = close()

    private fun close() {
        isOpened = false
        if (TransientEntityStore.current.get() === this) TransientEntityStore.current.set(outer)
    }
}

/** Equality of stored values; byte arrays by content. */
internal fun sameValue(a: Any?, b: Any?) = if (a is ByteArray && b is ByteArray) a.contentEquals(b) else a == b
