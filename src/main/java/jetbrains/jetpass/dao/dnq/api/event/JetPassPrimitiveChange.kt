package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.jetpass.api.event.Change
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData

/**
 * A property of the item changed from [oldValue] to [newValue]; null means unset.
 */
class JetPassPrimitiveChange(val field: String, data: PropertyChangeData) : Change {
    val oldValue: String? = data.oldValue

    val newValue: String? = data.newValue
}
