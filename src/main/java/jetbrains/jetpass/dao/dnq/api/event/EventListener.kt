/*
 * Turns the entity changes that a transient store session reports on flush into one timestamped
 * DataSet of event data, logs it to the security logger and passes it to a subclass to store.
 * Subclasses supply the acting principal, the conversion of each change and the saving; flushed
 * calls them in that order. A per-thread flag set by suspend makes flushed skip collection on that
 * thread, and it stays set until resume runs on the same thread.
 */
package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.core.threading.ThreadLocalProperty
import jetbrains.jetpass.dnq.TransientStoreSessionAdapter
import jetbrains.jetpass.userManagement.persistence.event.change.DataSet
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.EventOwner
import mu.KLogging
import org.joda.time.DateTime

abstract class EventListener : TransientStoreSessionAdapter() {
    companion object : KLogging() {
        private val securityLog = logger("security")

        // Per-thread flag that disables change collection
        private var suspended by ThreadLocalProperty(Companion::class.simpleName, initialValue = { false })

        fun suspend() {
            suspended = true
        }

        fun resume() {
            suspended = false
        }
    }

    /**
     * Null means no principal; logs then show "internal" and a non-empty flush also logs an error.
     */
    protected abstract val principal: EventOwner?

    /** Handles a change and returns the event data corresponding to it. */
    protected abstract fun handleChange(change: TransientEntityChange): Iterable<EventData>

    protected abstract fun saveChanges(changes: DataSet)

    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        // Read once, so the DataSet, the log lines and the null check all see the same principal.
        val principal = principal
        if (!suspended) {
            val start = System.currentTimeMillis()
            // Every event from this flush shares the flush start time as its timestamp.
            val eventSet = DataSet(DateTime(start), principal)
            changedEntities.forEach {
                eventSet.addEvents(handleChange(it))
            }
            // An empty set is only logged at debug level and never saved.
            if (eventSet.isEmpty) {
                logger.debug { buildString {
                    appendPrincipal(principal)
                    append("No changes collected")
                }}
            } else {
                if (principal == null) {
                    // A fresh Exception records the calling stack trace; the changes are still
                    // logged and saved.
                    logger.error(Exception()) { "Changes collected without principal" }
                }
                log(principal, "Collected changes", eventSet)
                saveChanges(eventSet)
            }
            logger.debug { "Changes processed in ${System.currentTimeMillis() - start} ms" }
        } else {
            logger.debug { buildString {
                appendPrincipal(principal)
                append("Change collection suspended")
            }}
        }
    }

    protected fun log(principal: EventOwner?, title: String, content: Any? = null) {
        securityLog.info {
            buildString {
                appendPrincipal(principal)
                append(title)
                if (content != null) {
                    append("\n")
                    append(content)
                }
            }
        }
    }

    /**
     * Prefixes a log line with "[<principal>] ", or "[internal] " when the principal is null.
     */
    private fun StringBuilder.appendPrincipal(principal: EventOwner?): StringBuilder {
        return append("[").append(principal?.toString() ?: "internal").append("] ")
    }
}
