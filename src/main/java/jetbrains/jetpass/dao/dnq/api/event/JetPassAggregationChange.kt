package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.jetpass.api.event.Change
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.mapping.MappedFieldDescriptor

/**
 * Changes of a part the item owns, such as its profile; the part's fields are shown as the
 * descriptor's children describe them.
 */
class JetPassAggregationChange(d: MappedFieldDescriptor, data: AggregationChangeData, container: JetPassDAOContainer) : Change {
    val field: String = d.apiField

    val changes: List<Change> = JetPassEvent.toChanges(data.children, container, d.children).toList()
}
