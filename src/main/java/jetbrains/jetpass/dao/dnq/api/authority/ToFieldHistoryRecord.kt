/*
 * Turns a two-entry list of (event, property change) pairs into a field history record covering
 * the span between them, with the newer entry first and the older second.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import kotlin.Pair

internal object ToFieldHistoryRecord :
        (List<Pair<XdEvent, PropertyChangeData>>) -> FieldHistoryRecord? {

    override fun invoke(newerOlder: List<Pair<XdEvent, PropertyChangeData>>): FieldHistoryRecord? {
        val newer = newerOlder[0]
        val older = newerOlder[1]

        // The span's value is what the newer change replaced, or else what the older change set;
        // e.g. newer oldValue B wins over older newValue A. With neither, the result is null.
        val value = newer?.second?.oldValue ?: older?.second?.newValue
        val since = older?.first?.timestamp
        val until = newer?.first?.timestamp
        val id = newer?.first?.targetId ?: older?.first?.targetId

        return value?.let { FieldHistoryRecord(it, since, until, id) }
    }
}
