package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptor

/** Finds the API description of a persistent entity type. */
interface EventTypeDescriptorManager {
    fun getDescriptorForEntityType(entityType: String): TypeDescriptor?
}

/**
 * Turns one entity change into audit events. [ignoredFields] are DB field names left out of the
 * recorded changes.
 */
interface EventHandler {
    var ignoredFields: List<String>

    fun isApplicable(change: TransientEntityChange): Boolean

    fun handle(change: TransientEntityChange, container: EventTypeDescriptorManager): Iterable<EventData>
}
