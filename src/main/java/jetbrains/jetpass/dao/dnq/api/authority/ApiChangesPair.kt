/*
 * Maps an XdEvent to a pair of the event and its apiChanges. As a single function object it can be
 * passed wherever a Function1 from an event to such a pair is expected.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData

internal object ApiChangesPair : Function1<XdEvent, kotlin.Pair<XdEvent, Iterable<FieldChangeData>>> {
    override fun invoke(it: XdEvent): kotlin.Pair<XdEvent, Iterable<FieldChangeData>> {
        // apiChanges is read each time the function is invoked, not once when the object is
        // created.
        return kotlin.Pair<XdEvent, Iterable<FieldChangeData>>(it, it.apiChanges)
    }
}
