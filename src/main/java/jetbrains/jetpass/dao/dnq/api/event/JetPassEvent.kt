/*
 * Exposes a stored XdEvent through the API Event interface as read-only properties. Each getter
 * runs its read of xd inside legacyTransactional, and where a type or descriptor is needed it
 * converts through the container. The changes getter looks up the TypeDescriptor for the event's
 * entity type and passes the raw field change records to toChanges. toChanges turns them into API
 * Change objects.
 */
package jetbrains.jetpass.dao.dnq.api.event

import java.util.Calendar
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.api.event.Change
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassIdItem
import jetbrains.jetpass.dao.dnq.api.toCalendar
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.ListSequence
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import jetbrains.jetpass.userManagement.persistence.event.mapping.MappedFieldDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptor

class JetPassEvent(xd: XdEvent, container: JetPassDAOContainer) : JetPassIdItem<XdEvent>(xd, container), Event {

    override val id: String get() = legacyTransactional { xd.id.toString() }

    /**
     * The timestamp comes from the event's parent record, not from the event itself.
     */
    val timestamp: Calendar? get() = legacyTransactional { xd.parent.timestamp?.toCalendar() }

    val eraseTimestamp: Calendar? get() = legacyTransactional { xd.eraseTimestamp?.toCalendar() }

    /**
     * Maps the stored event type to the API enum and returns its string form; a type other than
     * create, remove or update throws IllegalStateException.
     */
    val type: String
        get() = legacyTransactional {
            when (xd.type) {
                XdEventType.CREATE -> Event.Type.CREATE
                XdEventType.REMOVE -> Event.Type.REMOVE
                XdEventType.UPDATE -> Event.Type.UPDATE
                else -> throw IllegalStateException("Unknown state ${xd.type.name}")
            }
        }.toString()

    val targetId: String get() = legacyTransactional { xd.targetId }

    val targetPresentation: String? get() = legacyTransactional { xd.presentation }

    /**
     * Translates the stored entity type name into its API type name.
     */
    val targetType: String get() = legacyTransactional { container.getAPIType(xd.entityType) }

    override val changes: Sequence<Change>
        get() = legacyTransactional {

            val typeDescriptor = container.getDescriptorForEntityType(xd.entityType)
            toChanges(xd.apiChanges, container, typeDescriptor)
        }

    val author: String? get() = legacyTransactional { xd.authorUUID }

    val authorPresentation: String? get() = legacyTransactional { xd.authorName }

    /**
     * Null when the event has no author descriptor or the descriptor has no entity type.
     */
    val authorType: String? get() = legacyTransactional { xd.authorDescriptor?.entityType?.let { container.getAPIType(it) } }

    companion object {

        /**
         * Keeps only changes whose field maps to a MappedFieldDescriptor and whose kind is
         * property, link or aggregation, and skips the others. A null typeDescriptor therefore
         * yields an empty sequence. For example, with three changes where one names an unmapped
         * field, the result holds two Change objects, in input order.
         */
        fun toChanges(changes: Iterable<FieldChangeData>, container: JetPassDAOContainer, typeDescriptor: TypeDescriptor?): Sequence<Change> {
            val result: List<Change> = changes.mapNotNull {
                (typeDescriptor?.getFieldDescriptor(it.fieldName) as? MappedFieldDescriptor)?.let { descriptor ->
                    when (it) {
                        is PropertyChangeData -> JetPassPrimitiveChange(descriptor.apiField, it)
                        is LinkChangeData -> JetPassLinkChange(descriptor, it, container)
                        is AggregationChangeData -> JetPassAggregationChange(descriptor, it, container)
                        else -> null
                    }
                }
            }
            // The filtered list is wrapped as the API Sequence type.
            return ListSequence(result)
        }
    }
}
