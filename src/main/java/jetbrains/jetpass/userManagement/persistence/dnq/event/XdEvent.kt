package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.decodeChanges
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.xdTextProp

/**
 * One audit event: a change of one entity, saved by DataSet.save() with the other events of its
 * flush ([parent]). Its id is a number, increasing in the order events are saved.
 */
class XdEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdEvent>() {
        /** A new event with the next free [id]. */
        override fun new(init: XdEvent.() -> Unit): XdEvent {
            val next = (all().sortedBy(XdEvent::id, false).firstOrNull()?.id ?: 0L) + 1
            return super.new {
                id = next
                init()
            }
        }

        /**
         * The events a client of [apiVersion] sees: all of them from NEW_TEAMS on; before it project
         * teams did not exist as such in the API, so their events are left out.
         */
        fun getEventsForAPIVersion(apiVersion: APIVersion): XdQuery<XdEvent> =
                if (apiVersion >= APIVersion.NEW_TEAMS) all() else query(XdEvent::entityType ne XdProjectTeam.entityType)
    }

    var id by xdLongProp(unique = true)
    var parent by xdLink1(XdEventSet)
    var timestamp by xdDateTimeProp()
    var eraseTimestamp by xdDateTimeProp()
    var type by xdLink1(XdEventType)

    /** The id the API shows for the changed entity. */
    var targetId by xdRequiredStringProp()

    /** The business id (uuid) of the changed entity. */
    var entityId by xdRequiredStringProp()

    /** The persistent type of the changed entity. */
    var entityType by xdRequiredStringProp()
    var presentation by xdStringProp()
    var authorUUID by xdStringProp()
    var authorName by xdStringProp()

    /** The field changes as stored (see encodeChanges). */
    var changesData by xdTextProp()

    /** The type of the author, while the author still exists. */
    val authorDescriptor: XdEntityType<*>?
        get() = authorUUID?.let { XdUUIDObject.resolve(it) }?.let { XdModel.getOrThrow(it.entity.type).entityType }

    val changes: Iterable<FieldChangeData> get() = decodeChanges(changesData)

    /** The changes the API shows; which of them map to API fields is decided by the type descriptors. */
    val apiChanges: Iterable<FieldChangeData> get() = changes
}
