/*
 * A function object that builds a query selecting every event whose targetId equals the given
 * uuid.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

internal object UserWithAliasesUpdatesQuery : (String) -> XdQuery<XdEvent> {

    override fun invoke(uuid: String): XdQuery<XdEvent> {
        return XdEvent.query(XdEvent::targetId eq uuid)
    }
}
