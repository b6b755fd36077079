// Stand-in for the entity store library (the maker's store is not used): entity handles, entity ids
// and the committed state of all entities, kept in memory in this process.
package jetbrains.exodus.entitystore

import jetbrains.exodus.env.Environment
import java.util.concurrent.atomic.AtomicLong

/** A stored entity: its id, its type name, its stored values and the targets of its links. */
interface Entity {
    val id: EntityId
    val type: String
    fun getProperty(name: String): Any?
    fun getLinks(name: String): List<Entity>
}

interface EntityId {
    val typeId: Int
    val localId: Long
}

/** The id of a stored entity; its string form is `typeId-localId`. */
class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun equals(other: Any?) = other is PersistentEntityId && other.typeId == typeId && other.localId == localId
    override fun hashCode() = typeId * 31 + localId.hashCode()
    override fun toString() = "$typeId-$localId"

    companion object {
        /** Parses the string form; a malformed string gives an IllegalArgumentException. */
        @JvmStatic
        fun toEntityId(representation: String): EntityId {
            val parts = representation.split('-')
            val typeId = parts.getOrNull(0)?.toIntOrNull()
            val localId = parts.getOrNull(1)?.toLongOrNull()
            require(parts.size == 2 && typeId != null && localId != null && typeId >= 0 && localId >= 0) {
                "Malformed entity id: $representation"
            }
            return PersistentEntityId(typeId, localId)
        }
    }
}

interface EntityIterable : Iterable<Entity>

/** Thrown when an entity is looked up or changed that does not exist (anymore). */
class EntityRemovedInDatabaseException(message: String) : RuntimeException(message)

/**
 * The stored values of one entity. States in the committed map and session baselines are never
 * changed; a session writes into its own copy.
 */
class EntityState(
    val props: HashMap<String, Any?> = HashMap(),
    val links: HashMap<String, LinkedHashSet<PersistentEntityId>> = HashMap(),
    var removed: Boolean = false
) {
    fun copy() = EntityState(HashMap(props), links.mapValuesTo(HashMap()) { LinkedHashSet(it.value) }, removed)
}

/** The committed state of every entity, in creation order, plus the type-name table. */
class PersistentEntityStoreImpl {
    val environment = Environment()
    private val typeNames = ArrayList<String>()
    private val committed = LinkedHashMap<PersistentEntityId, EntityState>()
    private val localIds = AtomicLong()

    /** The type name of a type id; an unknown id gives an IllegalArgumentException. */
    fun getEntityType(entityTypeId: Int): String =
        synchronized(typeNames) { typeNames.getOrNull(entityTypeId) } ?: throw IllegalArgumentException("Unknown entity type id $entityTypeId")

    fun getEntityTypeId(entityType: String): Int = synchronized(typeNames) {
        typeNames.indexOf(entityType).takeIf { it >= 0 } ?: typeNames.size.also { typeNames.add(entityType) }
    }

    fun newEntityId(entityType: String) = PersistentEntityId(getEntityTypeId(entityType), localIds.incrementAndGet())

    @Synchronized
    fun get(id: PersistentEntityId): EntityState? = committed[id]

    @Synchronized
    fun snapshot(): List<Pair<PersistentEntityId, EntityState>> = committed.map { it.key to it.value }

    /** Applies a commit: each entry is the new state of an entity, or null when it was removed. */
    @Synchronized
    fun apply(changes: Map<PersistentEntityId, (EntityState?) -> EntityState?>) {
        for ((id, change) in changes) {
            val next = change(committed[id])
            if (next == null) committed.remove(id) else committed[id] = next
        }
    }
}
