/*
 * Turns entity-store changes into audit event data and saves it off the calling thread. Once
 * startListen registers the listener with the store, each change goes to handleChange, which
 * passes it to the first handler that accepts it. saveChanges puts the resulting data set into a
 * bounded queue and schedules PeriodicFlushJob on a single-thread job processor. That job and
 * forceChangesSave share the queue and the job's latch, so only one of them drains the queue at a
 * time, through flushChanges. stopListen removes the listener and finishes the processor.
 */
package jetbrains.jetpass.dao.dnq.api.event

import java.util.concurrent.LinkedBlockingQueue

import javax.annotation.PreDestroy

import jetbrains.exodus.core.dataStructures.Priority
import jetbrains.exodus.core.execution.LatchJob
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.event.EndUserAgreementConsentEventHandler
import jetbrains.jetpass.userManagement.persistence.event.EndUserAgreementEventHandler
import jetbrains.jetpass.userManagement.persistence.event.EventHandler
import jetbrains.jetpass.userManagement.persistence.event.HistoryUUIDEventHandler
import jetbrains.jetpass.userManagement.persistence.event.JPAvatarEventHandler
import jetbrains.jetpass.userManagement.persistence.event.JPContactEventHandler
import jetbrains.jetpass.userManagement.persistence.event.JPDefaultRoleEventHandler
import jetbrains.jetpass.userManagement.persistence.event.JPSshPublicKeyEventHandler
import jetbrains.jetpass.userManagement.persistence.event.JPUserProfileEventHandler
import jetbrains.jetpass.userManagement.persistence.event.JPVCSUserNameEventHandler
import jetbrains.jetpass.userManagement.persistence.event.PermanentTokenEventHandler
import jetbrains.jetpass.userManagement.persistence.event.ProjectEventHandler
import jetbrains.jetpass.userManagement.persistence.event.ProjectTeamEventHandler
import jetbrains.jetpass.userManagement.persistence.event.UUIDObjectEventHandler
import jetbrains.jetpass.userManagement.persistence.event.change.DataSet
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.EventOwner

import kotlinx.dnq.util.getDBName

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

@Component("eventListener")
@Scope("local")
class JetPassEventListener : EventListener() {

    @Autowired
    @Qualifier("hubPrincipalManager")
    lateinit var hubPrincipalManager: HubPrincipalManager

    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer

    @Autowired
    @Qualifier("transientEntityStore")
    lateinit var transientEntityStore: TransientEntityStore

    /**
     * One instance serves as both the job queued by saveChanges and the latch that
     * forceChangesSave and the job use to drain the queue one at a time.
     */
    private val changesSaver: PeriodicFlushJob = PeriodicFlushJob()
    /**
     * Holds at most EVENT_QUEUE_CAPACITY (4096) sets; when it is full, put in saveChanges blocks
     * the caller until a flush takes sets out.
     */
    internal val unprocessed: LinkedBlockingQueue<DataSet> = LinkedBlockingQueue<DataSet>(EVENT_QUEUE_CAPACITY)

    private var listenerAdded = false

    /**
     * Mixes the literal "historyUUIDs" with the database names that getDBName gives for the listed
     * properties; the UUID, project team and project handlers all share this list.
     */
    private val uuidHandlerIgnoredFields = listOf("historyUUIDs", XdUUIDObject::history.getDBName(), XdUser::profile.getDBName(), XdUser::sshPublicKeys.getDBName(), XdUser::vcsUserNames.getDBName(),
            XdUser::endUserAgreementConsent.getDBName(), XdPublicSettings::endUserAgreement.getDBName(), XdProject::team.getDBName())

    /**
     * Order matters: handleChange uses find, so a change that several handlers accept goes only to
     * the earliest in this list.
     */
    val handlers: List<EventHandler> = listOf(
            UUIDObjectEventHandler().apply { ignoredFields = uuidHandlerIgnoredFields },
            JPAvatarEventHandler(),
            JPDefaultRoleEventHandler().apply { ignoredFields = listOf("historyUUIDs", "history") },
            JPUserProfileEventHandler().apply { ignoredFields = listOf("email", "unverifiedEmail", "avatar", "jabber") },
            EndUserAgreementConsentEventHandler(),
            EndUserAgreementEventHandler(),
            HistoryUUIDEventHandler(),
            JPVCSUserNameEventHandler(),
            JPSshPublicKeyEventHandler(),
            PermanentTokenEventHandler(),
            JPContactEventHandler(),
            ProjectTeamEventHandler().apply { ignoredFields = uuidHandlerIgnoredFields },
            ProjectEventHandler().apply { ignoredFields = uuidHandlerIgnoredFields }
    )

    /**
     * Runs queued jobs on a single thread, so periodic flushes never run at the same time as each
     * other.
     */
    val jobProcessor = BeanContainerAwareSingleThreadDelegatingJobProcessor("JetPassEventsSaverProcessor")

    override fun handleChange(change: TransientEntityChange): Iterable<EventData> {
        // The handler's result is turned into a list; a change that no handler accepts yields an
        // empty list.
        handlers.find { it.isApplicable(change) }?.let {
            return it.handle(change, daoContainer).toList()
        }

        return emptyList()
    }

    /**
     * Null when there is no current principal or authHolderFromAPI returns null for it; otherwise
     * the owner pairs the principal's id and name with the holder's entity id.
     */
    override val principal: EventOwner? get() {
        return hubPrincipalManager.currentPrincipal?.let { currentPrincipal ->
            daoContainer.authHolderFromAPI(currentPrincipal)?.let {
                EventOwner(currentPrincipal.id, currentPrincipal.name, it.entityId)
            }
        }
    }

    /**
     * The flag turns repeated calls into no-ops; the processor is started before the listener is
     * added, so the first saveChanges queues onto a running processor.
     */
    fun startListen() {
        if (!listenerAdded) {
            jobProcessor.start()
            transientEntityStore.addListener(this)
            listenerAdded = true
        }
    }

    /**
     * Also runs on bean destruction; the listener is removed before the processor is finished, and
     * a second call does nothing.
     */
    @PreDestroy
    fun stopListen() {
        if (listenerAdded) {
            transientEntityStore.removeListener(this)
            listenerAdded = false
            jobProcessor.finish()
        }
    }

    // Saves queued change sets in one transaction, flushing every DEFAULT_EVENT_PACK_SIZE sets.
    // Outside force mode it stops after a minute and leaves the rest for the next run.
    private fun flushChanges(force: Boolean): Int {
        var saved = 0
        val start = System.currentTimeMillis()
        // Only the sets present now are counted. Sets added during the flush wait for a later run,
        // e.g. with a snapshot of 250 the transaction flushes at 100 and 200 and stops after the
        // 250th save.
        val snapshot = unprocessed.size
        logger.debug { "Found $snapshot unsaved event(s)" }
        try {
            // resume is in the finally block, so it runs even when a save or the transaction
            // throws.
            suspend()
            legacyTransactional { txn ->
                var changePack: DataSet?
                while (unprocessed.poll().also { changePack = it } != null) {
                    saved++
                    changePack!!.save()
                    // This check comes before the pack flush, so the last set is committed with
                    // the transaction rather than flushed separately.
                    if (saved >= snapshot) break
                    if (saved > 0 && saved % DEFAULT_EVENT_PACK_SIZE == 0) {
                        logger.debug { "Flushed $saved event(s)" }
                        txn.flush()
                    }
                    // In force mode the loop only warns and keeps saving until the snapshot is
                    // drained.
                    if (System.currentTimeMillis() - start > MINUTE) {
                        if (force) {
                            logger.warn { "Saving more than a minute in force mode: $saved of $snapshot" }
                        } else {
                            logger.warn { "Event saving transaction is open more than a minute. Flush changes and reschedule save." }
                            break
                        }
                    }
                }
            }
        } finally {
            resume()
        }
        logger.debug { "Saved ${saved} change(s) in one transaction took: ${System.currentTimeMillis() - start}" }
        return saved
    }

    /**
     * Blocks on acquire until the latch is free, unlike the job's tryAcquire. Returns 0 when the
     * queue is empty or the wait is interrupted.
     */
    fun forceChangesSave(): Int {

        var forcedSaveCount = 0
        var acquired = false

        try {
            changesSaver.acquire()
            acquired = true

            if (unprocessed.isEmpty()) return forcedSaveCount

            forcedSaveCount = flushChanges(true)

        } catch (ex: InterruptedException) {
            // The caller learns of the interrupt from its thread's flag.
            Thread.currentThread().interrupt()
        } finally {
            // A latch never acquired, as when the wait for it is interrupted, is not released.
            if (acquired) changesSaver.release()
        }

        logger.info { "Forcedly saved $forcedSaveCount change bundle(s)" }

        return forcedSaveCount

    }

    /**
     * If the wait for queue space is interrupted, this set is saved synchronously in its own
     * transaction and the interrupt is rethrown wrapped in a RuntimeException.
     */
    override fun saveChanges(changes: DataSet) {
        try {
            unprocessed.put(changes)
            // Schedules at highest priority; each call queues the same changesSaver instance.
            jobProcessor.queue(changesSaver, Priority.highest)
        } catch (ex: InterruptedException) {
            logger.error(ex) { "Event was interrupted. Force save." }
            legacyTransactional {
                changes.save()
            }
            throw RuntimeException(ex)
        }
    }

    private inner class PeriodicFlushJob : LatchJob() {

        override fun getName(): String = "Flush audit logs"

        override fun execute() {
            // tryAcquire fails while forceChangesSave holds the latch; this run then saves
            // nothing, and the queued sets stay for a later run.
            if (tryAcquire()) {
                try {
                    val changes = flushChanges(false)
                    logger.info { "Saved $changes change bundle(s)" }
                } finally {
                    release()
                }
            }
        }
    }

    companion object : KLogging() {
        private const val DEFAULT_EVENT_PACK_SIZE = 100
        /**
         * In milliseconds, 60 * 1000 = 60000, matching the currentTimeMillis differences it is
         * compared against.
         */
        private const val MINUTE = 60 * 1000
        private const val EVENT_QUEUE_CAPACITY = 4096
    }
}
