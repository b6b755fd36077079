/*
 * Exposes stored events as read-only API objects, limited to the events that belong to the API
 * version of the current invocation. Both getAllItems and get first call the shared event
 * listener's forceChangesSave before reading. getAllItems then queries inside a transaction.
 * Lookups by id parse the string as a long and wrap a match as a JetPassEvent. delete runs inside
 * a DAO transaction and checks that the entity can be deleted before removing it.
 */
package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.dao.api.event.EventDAO
import jetbrains.jetpass.dao.dnq.api.APIInvocationContext
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassReadOnlyDAO
import jetbrains.jetpass.dao.dnq.api.checkDeletable
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.security.JetPassLowLevelAccessSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

class JetPassEventDAO(container: JetPassDAOContainer) : JetPassReadOnlyDAO<Event, XdEvent>(container), EventDAO {
    override val entityType: XdEvent.Companion = XdEvent.Companion
    override val apiType: Class<Event> = Event::class.java
    override val security: JetPassLowLevelAccessSecurity<XdEvent> = JetPassLowLevelAccessSecurity()
    override val queryExecutor: QueryExecutor<XdEvent> = QueryExecutor(XdEvent.Companion, security)

    override fun getAllItems(): Sequence<Event> {
        eventListener.forceChangesSave()

        return legacyTransactional {
            XdEvent.getEventsForAPIVersion(APIInvocationContext.apiVersion).toSequence(this@JetPassEventDAO)
        }
    }

    override operator fun get(id: String?): Event? {
        eventListener.forceChangesSave()
        return super.get(id)
    }

    override fun wrapEntity(xd: XdEvent): JetPassEvent = JetPassEvent(xd, container)

    /**
     * A non-numeric id such as "abc" makes toLong throw NumberFormatException, so the result is
     * null rather than an error. A numeric id that is not among the current API version's events
     * also gives null.
     */
    override fun resolveOrNull(id: String): XdEvent? = try {
        val events = XdEvent.getEventsForAPIVersion(APIInvocationContext.apiVersion)
        val longID = id.toLong()
        val query = events.query(XdEvent::id eq longID)
        query.firstOrNull()
    } catch (e: NumberFormatException) {
        null
    }


    fun delete(id: String) {
        container.daoTransaction {
            resolve(id).checkDeletable(this@JetPassEventDAO).delete()
        }
    }
}
