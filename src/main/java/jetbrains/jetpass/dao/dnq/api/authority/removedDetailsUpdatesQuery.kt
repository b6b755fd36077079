/*
 * Builds a query for XdEvent entities whose targetId equals the given string, with no other
 * filter.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

internal val removedDetailsUpdatesQuery: (String) -> XdQuery<XdEvent> = {
    XdEvent.query(XdEvent::targetId eq it)
}
