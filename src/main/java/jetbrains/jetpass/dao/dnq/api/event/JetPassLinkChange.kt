package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.jetpass.api.event.Change
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.event.change.EntityData
import jetbrains.jetpass.userManagement.persistence.event.change.IdEntityData
import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData
import jetbrains.jetpass.userManagement.persistence.event.mapping.MappedFieldDescriptor

/**
 * Items were added to or removed from a link of the item. Each is given by its API type, its id
 * when it has one, and what it showed as.
 */
class JetPassLinkChange(d: MappedFieldDescriptor, data: LinkChangeData, container: JetPassDAOContainer) : Change {
    val field: String = d.apiField

    val added: List<LinkedItem> = data.added.map { LinkedItem(it, container) }

    val removed: List<LinkedItem> = data.removed.map { LinkedItem(it, container) }

    class LinkedItem(data: EntityData, container: JetPassDAOContainer) {
        val type: String = container.getAPIType(data.entityType)

        val id: String? = (data as? IdEntityData)?.id

        val presentation: String? = data.presentation
    }
}
