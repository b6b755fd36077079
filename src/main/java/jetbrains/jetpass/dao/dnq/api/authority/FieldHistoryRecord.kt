package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * A value a field of the entity [id] held from [since] until [until]; an open end is null.
 */
class FieldHistoryRecord(val value: String, val since: DateTime?, val until: DateTime?, val id: String?)

/**
 * A row of the personal data table: field, value, from, to.
 */
internal fun FieldHistoryRecord.toRecord(field: String): List<String> =
        listOf(field, value, since.format(), until.format())

private fun DateTime?.format(): String = this?.toString(DateTimeFormat.mediumDateTime()) ?: ""

/**
 * A window of two changes of one field, newer first; at either end of the history one side is
 * null, which ToFieldHistoryRecord reads with safe calls.
 */
@Suppress("UNCHECKED_CAST")
internal fun List<Pair<XdEvent, PropertyChangeData>?>.toHistoryRecord(): FieldHistoryRecord? =
        ToFieldHistoryRecord(this as List<Pair<XdEvent, PropertyChangeData>>)

internal fun List<Pair<XdEvent, Iterable<FieldChangeData>>>.getRemovedDetailsIds(): Sequence<String> = removedDetailIds(this)
