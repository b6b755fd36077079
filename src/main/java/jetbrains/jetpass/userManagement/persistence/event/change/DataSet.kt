package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventSet
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import org.joda.time.DateTime

/** Who made a change: the principal's API [id], its [name] and its stored [entityId]. */
class EventOwner(val id: String, val name: String, val entityId: EntityId) {
    override fun toString() = "$name ($id)"
}

/** What happened to an entity. */
enum class EventKind { CREATE, UPDATE, REMOVE }

/**
 * One audit event: [kind] of change of the entity of persistent type [entityType] with business id
 * [entityId] (its uuid where it has one), shown as [presentation], with the field [changes].
 * [targetId] is the id the API shows for the target.
 */
class EventData(
        val kind: EventKind,
        val entityType: String,
        val entityId: String,
        val targetId: String,
        val presentation: String?,
        val changes: List<FieldChangeData>
) {
    override fun toString() = "$kind $entityType[$entityId] $presentation $changes"
}

/**
 * The events of one flush, made at [timestamp] by [principal] (null for internal changes). Built on
 * the flushing thread and saved later by [save], inside a transaction.
 */
class DataSet(val timestamp: DateTime, val principal: EventOwner?) {
    private val events = ArrayList<EventData>()

    val isEmpty: Boolean get() = events.isEmpty()

    fun addEvents(data: Iterable<EventData>) {
        events.addAll(data)
    }

    /** Stores the set and each of its events; must run inside a transaction. */
    fun save() {
        val set = XdEventSet.new { timestamp = this@DataSet.timestamp }
        events.forEach { data ->
            XdEvent.new {
                parent = set
                timestamp = this@DataSet.timestamp
                type = when (data.kind) {
                    EventKind.CREATE -> XdEventType.CREATE
                    EventKind.UPDATE -> XdEventType.UPDATE
                    EventKind.REMOVE -> XdEventType.REMOVE
                }
                entityType = data.entityType
                entityId = data.entityId
                targetId = data.targetId
                presentation = data.presentation
                authorUUID = principal?.id
                authorName = principal?.name
                changesData = encodeChanges(data.changes)
            }
        }
    }

    override fun toString() = buildString {
        append(timestamp).append(" by ").append(principal?.toString() ?: "internal")
        events.forEach { append("\n  ").append(it) }
    }
}
