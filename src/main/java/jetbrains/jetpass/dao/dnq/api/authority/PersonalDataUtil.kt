/*
 * Builds a user's personal-data export as a table of string rows, taken from the stored change
 * events of the user, its merged aliases and its credential details. mapToChanges loads each
 * entity's events newest first and cuts them off at an erase point. mapAggregatedChanges steps
 * down into nested child entities. toFieldHistory then picks one field's property changes and
 * pairs neighbours through surroundWithNulls and windowed(2) into history records. Rows are
 * appended in a fixed order to one list that starts with a header row.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.util.getDBName
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Cut-off example: with eraseTimestamp 10:00 and user events at 9:00, 10:00:01 and 11:00,
 * erasedUntil is 10:00:01, and only the 11:00 event passes mapToChanges' strictly-after test. With
 * no event at or after 10:00, the erase time itself is used. Only the user's own events set the
 * cut-off, but it is applied to aliases and details too. Once a cut-off exists, events without a
 * timestamp are also dropped.
 */
val XdUser.personalData: List<List<String>>
    get() = arrayListOf<List<String>>().also { table ->
        table.add(listOf("Field", "Value", "From", "To"))
        // After an erase, the events up to it are left out, the erase's own (the first saved at or
        // after eraseTimestamp) included: they hold the erased values.
        val erasedUntil = eraseTimestamp?.let { erased ->
            XdEvent.query(XdEvent::entityId eq uuid).asSequence().mapNotNull { it.timestamp }.filter { !it.isBefore(erased) }.minByOrNull { it.millis } ?: erased
        }
        // Builds one change list per id, kept apart so that a field's history only pairs changes
        // of the same entity; flatMap below joins them in id order.
        val userWithAliasesUpdates = uuidWithMerged
                .map { XdEvent.query(XdEvent::entityId eq it) }
                .map { it.mapToChanges(erasedUntil) }
                .toList()

        // Rows are grouped by label: every entity's Name records first, then every Login record,
        // and so on through the blocks below.
        userWithAliasesUpdates
                .flatMap { it.toFieldHistory(XdUser, XdUser::name) }
                .map { it.toRecord("Name") }
                .forEach { table.add(it) }
        userWithAliasesUpdates
                .flatMap { it.toFieldHistory(XdUser, XdUser::login) }
                .map { it.toRecord("Login") }
                .forEach { table.add(it) }
        userWithAliasesUpdates
                .flatMap {
                    // The email address sits two levels down (user, profile, email contact), so
                    // the aggregation step runs twice before the address property is read.
                    it.mapAggregatedChanges(XdUser, XdUser::profile)
                            .mapAggregatedChanges(XdProfile, XdProfile::email)
                            .toFieldHistory(XdEmailContact, XdEmailContact::address)
                }
                .map { it.toRecord("Email") }
                .forEach { table.add(it) }
        userWithAliasesUpdates
                .flatMap {
                    it.mapAggregatedChanges(XdUser, XdUser::profile)
                            .mapAggregatedChanges(XdProfile, XdProfile::jabberContact)
                            .toFieldHistory(XdJabberContact, XdJabberContact::login)
                }
                .map { it.toRecord("Jabber account") }
                .forEach { table.add(it) }
        userWithAliasesUpdates
                .flatMap {
                    // Changes from all children of the vcsUserNames collection are merged into a
                    // single list per event.
                    it.mapAggregatedVectorChanges(XdUser, XdUser::vcsUserNames)
                            .toFieldHistory(XdVCSUserName, XdVCSUserName::name)
                }
                .map { it.toRecord("VCS user name") }
                .forEach { table.add(it) }
        userWithAliasesUpdates
                .flatMap {
                    it.mapAggregatedVectorChanges(XdUser, XdUser::sshKeys)
                            .toFieldHistory(XdSshPublicKey, XdSshPublicKey::key)
                }
                .map { it.toRecord("SSH public key") }
                .forEach { table.add(it) }
        userWithAliasesUpdates
                .flatMap {
                    it.mapAggregatedVectorChanges(XdUser, XdUser::sshKeys)
                            .toFieldHistory(XdSshPublicKey, XdSshPublicKey::comment)
                }
                .map { it.toRecord("SSH public key comment") }
                .forEach { table.add(it) }

        // Fields holding secrets are left out of the export
        val excludedFields = setOf("uuid", "salt", "md5")
        // A name is dropped if it contains either part, ignoring case, as in "userPassword".
        // excludedFields needs the exact name, matched case-sensitively.
        val excludedFieldParts = listOf("password", "secret")

        details.asSequence().forEach { details ->
            val detailsUpdates = XdEvent.query(XdEvent::entityId eq details.uuid).mapToChanges(erasedUntil).toList()
            val name = details.authSetting.name
            // Last-access rows have two cells, not the header's four, and show only the current
            // value; the time uses Joda's medium date-time style.
            details.lastAccessTime?.let {
                table.add(listOf("$name: Last Access", it.toString(DateTimeFormat.mediumDateTime())))
            }
            details.lastAccessUserAgent?.let {
                table.add(listOf("$name: Last Access Browser", it))
            }
            details.lastAccessAddress?.let {
                table.add(listOf("$name: Last Access from Address", it))
            }
            detailsUpdates
                    .mapAggregatedChanges(XdBaseUserDetails, XdBaseUserDetails::email)
                    .toFieldHistory(XdEmailContact, XdEmailContact::address)
                    .map { it.toRecord("$name: Email") }
                    .forEach { table.add(it) }
            // Collects property names from top-level changes only, and toSet makes each field
            // yield one history block. The email contact sits inside aggregation changes, so it is
            // not picked up twice.
            detailsUpdates.flatMap { (_, fieldChanges) -> fieldChanges }.filterIsInstance<PropertyChangeData>().map { it.fieldName }.toSet()
                    .filter { fieldName ->
                        excludedFieldParts.all { !fieldName.contains(it, true) }
                                && !excludedFields.contains(fieldName)
                    }.map { fieldName ->
                        fieldName to
                                detailsUpdates.toFieldHistory(fieldName)
                    }.flatMap { (fieldName, historyRecords) ->
                        historyRecords.map { it.toRecord("$name: $fieldName") }
                    }
                    .forEach { table.add(it) }
        }

        // This sequence is lazy and only runs at toList below. The ids come from events already
        // cut off at erasedUntil.
        val removedDetailsIds = userWithAliasesUpdates.asSequence()
                .flatMap { it.getRemovedDetailsIds() }
        val removedDetailsUpdates = removedDetailsIds
                .map { XdEvent.query(XdEvent::entityId eq it) }
                .map { it.mapToChanges(erasedUntil) }
                .toList()
        // Handled like live details, but with no entity there are no last-access rows, and every
        // removed set gets the same fixed label.
        removedDetailsUpdates.forEach { detailsUpdates ->
            val name = "Some removed credentials"
            detailsUpdates
                    .mapAggregatedChanges(XdBaseUserDetails, XdBaseUserDetails::email)
                    .toFieldHistory(XdEmailContact, XdEmailContact::address)
                    .map { it.toRecord("$name: Email") }
                    .forEach { table.add(it) }
            detailsUpdates.flatMap { (_, fieldChanges) -> fieldChanges }.filterIsInstance<PropertyChangeData>().map { it.fieldName }.toSet()
                    .filter { fieldName ->
                        excludedFieldParts.all { !fieldName.contains(it, true) }
                                && !excludedFields.contains(fieldName)
                    }.map { fieldName -> fieldName to detailsUpdates.toFieldHistory(fieldName) }
                    .flatMap { (fieldName, historyRecords) -> historyRecords.map { it.toRecord("$name: $fieldName") } }
                    .forEach { table.add(it) }
        }
    }

/**
 * Second argument false sorts by timestamp descending, so every change list and each history built
 * from it runs newest first. Events not after [after] are left out.
 */
internal fun XdQuery<XdEvent>.mapToChanges(after: DateTime? = null): List<Pair<XdEvent, Iterable<FieldChangeData>>> =
        sortedBy(XdEvent::timestamp, false)
                .asSequence()
                .filter { after == null || it.timestamp?.isAfter(after) == true }
                .map { it to it.changes }
                .toList()

/**
 * Resolves a single-valued child reference to its DB field name, then descends through the string
 * overload.
 */
private fun <XdParent : XdEntity, XdChild : XdEntity> List<Pair<XdEvent, Iterable<FieldChangeData>>>.mapAggregatedChanges(
        entityType: XdEntityType<XdParent>,
        aggregationField: KProperty1<XdParent, XdChild?>): List<Pair<XdEvent, Iterable<FieldChangeData>>> {
    // getDBName gives the stored name, which is what the change data's fieldName is compared
    // against.
    val fieldName = aggregationField.getDBName(entityType)
    return mapAggregatedChanges(fieldName)
}

private fun <XdParent : XdEntity, XdChild : XdEntity> List<Pair<XdEvent, Iterable<FieldChangeData>>>.mapAggregatedVectorChanges(
        entityType: XdEntityType<XdParent>,
        aggregationField: KProperty1<XdParent, XdQuery<XdChild>>): List<Pair<XdEvent, Iterable<FieldChangeData>>> {
    val fieldName = aggregationField.getDBName(entityType)
    return mapAggregatedChanges(fieldName)
}

/**
 * Each event keeps its place in the list, paired with the children of its aggregation changes on
 * this field, or with an empty list.
 */
private fun List<Pair<XdEvent, Iterable<FieldChangeData>>>.mapAggregatedChanges(field: String): List<Pair<XdEvent, List<FieldChangeData>>> =
        map { (event, fieldChanges) ->
            event to fieldChanges
                    .filterIsInstance<AggregationChangeData>()
                    .filter { it.fieldName == field }
                    .flatMap { it.children }
        }

/**
 * Resolves the property to its DB name for the string overload; the Comparable bound limits it to
 * simple stored values.
 */
private fun <XD : XdEntity> List<Pair<XdEvent, Iterable<FieldChangeData>>>.toFieldHistory(
        entityType: XdEntityType<XD>,
        field: KProperty1<XD, Comparable<*>?>): List<FieldHistoryRecord> {
    val fieldName = field.getDBName(entityType)
    return toFieldHistory(fieldName)
}

/**
 * Flattens the changes to (event, change) pairs for one field, newest first. With changes c1, c2
 * and c3, the windows are (null, c1), (c1, c2), (c2, c3) and (c3, null). Each window goes to
 * toHistoryRecord, which may drop it.
 */
private fun List<Pair<XdEvent, Iterable<FieldChangeData>>>.toFieldHistory(field: String): List<FieldHistoryRecord> =
        asSequence().flatMap { (event, fieldChanges) ->
            fieldChanges
                    .asSequence()
                    .filterIsInstance<PropertyChangeData>()
                    .filter { it.fieldName == field }
                    .map { event to it }
        }.surroundWithNulls().windowed(2).mapNotNull { it.toHistoryRecord() }.toList()

/**
 * The null at each end gives the newest and the oldest change a window with an empty side. An
 * empty input yields a single (null, null) window.
 */
private fun <T> Sequence<T>.surroundWithNulls(): Sequence<T?> = sequenceOf(null) + this + sequenceOf(null)
