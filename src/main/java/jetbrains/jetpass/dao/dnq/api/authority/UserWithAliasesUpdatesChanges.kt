/*
 * A function object that turns a query of events into a list pairing each event with its field
 * changes, delegating to mapToChanges.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import kotlin.Pair
import kotlinx.dnq.query.XdQuery

internal object UserWithAliasesUpdatesChanges :
        (XdQuery<XdEvent>) -> List<Pair<XdEvent, Iterable<FieldChangeData>>> {

    override fun invoke(it: XdQuery<XdEvent>) = it.mapToChanges()
}
