/*
 * Turns an XdEvent query into a list of events paired with field change data by delegating to
 * mapToChanges.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData

import kotlinx.dnq.query.XdQuery

internal val toChanges: (XdQuery<XdEvent>) -> List<Pair<XdEvent, Iterable<FieldChangeData>>> = {
    it.mapToChanges()
}
