/*
 * A function object that pairs each property change it receives with the one event given at
 * construction, producing (event, change) pairs.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import kotlin.Pair

internal class PropertyChangeToPair(val event: XdEvent) : (PropertyChangeData) -> Pair<XdEvent, PropertyChangeData> {

    override fun invoke(propertyChange: PropertyChangeData) = event to propertyChange
}
