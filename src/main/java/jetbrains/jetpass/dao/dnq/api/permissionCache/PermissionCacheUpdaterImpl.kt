/*
 * Turns entity change events into delayed rebuilds of the permission cache, and marks a
 * license-based permission filter dirty. After startListen registers the two listeners with the
 * events multiplexer, entityListener sends structural changes through fireReinit, which marks the
 * cache dirty and uses the short delay. It sends user membership changes and changes to user-held
 * roles through fireRemoveOrphans, which uses the long delay. Both paths end in scheduleReinit,
 * which keeps at most one pending job and so merges bursts of events into one rebuild. suspend and
 * resume gate all scheduling through the shared isSuspended flag, under the instance lock.
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject
import javax.inject.Named

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheUpdater
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.asLegacyListener
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.util.isDefined

import mu.KLogging

import org.springframework.context.annotation.Scope

import webr.framework.controller.WebLocalScope

@Named("permissionCacheUpdater")
@Scope("local")
class PermissionCacheUpdaterImpl @Inject constructor(
    private val eventsMultiplexerProxy: EventsMultiplexerProxy,
    private val permissionCache: PermissionCache,
    private val permissionConstraints: PermissionConstraints,
    private val licenseValidityBasedPermissionFilterFactory: LicenseValidityBasedPermissionFilterFactory
) : PermissionCacheUpdater {
    private var isSuspended = false

    /**
     * Wait in milliseconds before a rebuild that was requested by fireReinit.
     */
    @Volatile
    var delay = 500L // ms

    /**
     * Wait in milliseconds (two minutes by default) between a resume call and the moment
     * scheduling is allowed again.
     */
    @Volatile
    var afterSuspendDelay = 120000L

    /**
     * Wait in milliseconds (two minutes by default) before a rebuild that was requested by
     * fireRemoveOrphans.
     */
    @Volatile
    var removeOrphansDelay = 120000L

    @Volatile
    private var reinitJob: ScheduledFuture<*>? = null

    @Volatile
    private var resumeJob: ScheduledFuture<*>? = null

    /**
     * Chooses, for each change to authority holders, roles, project roles, permissions or
     * projects, between a quick full rebuild and a slower orphan cleanup.
     */
    private val entityListener = object : XdEntityListener<XdEntity> {
        override fun addedSync(added: XdEntity) {
            // Only added project roles react here; a role held by a base user takes the slow
            // orphan path, and a role with any other holder forces a rebuild.
            if (added is XdProjectRole) {
                if (added.holder is XdBaseUser) {
                    fireRemoveOrphans("Remove orphans from permission cache on ${added.entity.type} added")
                } else {
                    fireReinit("Update permission cache on ${added.entity.type} added")
                }
            }
        }

        override fun updatedSync(old: XdEntity, current: XdEntity) {
            // Entities that are still new or already removed are left to addedSync and
            // removedSync.
            if (current.isNew || current.isRemoved) return
            if (old is XdBaseUser && (old.hasChanges(XdBaseUser::groups) ||
                        old.hasChanges(XdBaseUser::teams) ||
                        old.hasChanges(XdBaseUser::roles))
            ) {
                // The user's handle is dropped at once, while the orphan cleanup itself only runs
                // after removeOrphansDelay.
                permissionCache.invalidateUserHandle(old.uuid)
                fireRemoveOrphans("Remove orphans from permission cache on ${old.entity.type}.groups/teams/roles update")
            } else {
                // Each branch yields the changed-link suffix for the log message, and the else
                // branch returns from updatedSync, so updates to other fields schedule nothing.
                // For example, a role whose permissions changed logs "Update permission cache on
                // <type>.permissions update".
                val reason = when {
                    old is XdUserGroup && (old.hasChanges(XdUserGroup::parentGroup) ||
                            old.hasChanges(XdUserGroup::teams) ||
                            old.hasChanges(XdUserGroup::roles)) -> ".parentGroup/teams/roles"
                    old is XdProjectTeam && old.hasChanges(XdProjectTeam::roles) -> ".roles"
                    old is XdProjectRole && (old.hasChanges(XdProjectRole::project) ||
                            old.hasChanges(XdProjectRole::role)) -> ".project/role"
                    old is XdRole && old.hasChanges(XdRole::permissions) -> ".permissions"
                    old is XdPermission && old.hasChanges(XdPermission::global) -> ".global"
                    else -> return
                }
                fireReinit("Update permission cache on ${old.entity.type}$reason update")
            }
        }

        override fun removedSync(removed: XdEntity) {
            when {
                // Removing a user, or a role held by a user, only leaves orphans; every other
                // subscribed removal (a role whose holder went with it too) forces a full rebuild.
                removed is XdBaseUser || (removed is XdProjectRole && removed.isDefined(XdProjectRole::holder) && removed.holder is XdUser) -> {
                    // Only users have a cached handle to drop; a user-held project role takes the
                    // orphan path without invalidation.
                    if (removed is XdBaseUser) {
                        permissionCache.invalidateUserHandle(removed.uuid)
                    }

                    fireRemoveOrphans("Remove orphans from permission cache on ${removed.entity.type} removed")
                }
                else -> {
                    fireReinit("Update permission cache on ${removed.entity.type} removed")
                }
            }
        }
    }

    /**
     * Never schedules a cache rebuild; it only marks the license filter factory dirty. Any add or
     * remove of a subscribed type does so, while updates do so only for the fields checked below.
     */
    private val licenseSettingsListener = object : XdEntityListener<XdEntity> {
        override fun addedSync(added: XdEntity) {
            logger.trace { "Reset license validity based allowed permission filter on ${added.entity.type} added" }
            licenseValidityBasedPermissionFilterFactory.setDirty()
        }

        override fun updatedSync(old: XdEntity, current: XdEntity) {
            if (current.isNew || current.isRemoved) return
            when (old) {
                is XdLicenseSettings -> {
                    logger.trace { "Reset license validity based allowed permission filter on ${old.entity.type} update" }
                    licenseValidityBasedPermissionFilterFactory.setDirty()
                }
                is XdService -> {
                    if (old.hasChanges(XdService::releaseDate) || old.hasChanges(XdService::version)) {
                        // Release date or version changes matter only for a service that currently
                        // has a license.
                        if ((current as XdService).license != null) {
                            logger.trace { "Reset license validity based allowed permission filter on ${old.entity.type}.releaseDate/version update" }
                            licenseValidityBasedPermissionFilterFactory.setDirty()
                        }
                    }
                }
                is XdPermission -> {
                    if (old.hasChanges(XdPermission::key)) {
                        logger.trace { "Reset license validity based allowed permission filter on ${old.entity.type}.key update" }
                        licenseValidityBasedPermissionFilterFactory.setDirty()
                    }
                }
            }
        }

        override fun removedSync(removed: XdEntity) {
            logger.trace { "Reset license validity based allowed permission filter on ${removed.entity.type} removed" }
            licenseValidityBasedPermissionFilterFactory.setDirty()
        }
    }

    override fun fireReinit(message: String) {
        // The cache is marked dirty even while suspended, so it stays known as stale until resume
        // schedules the rebuild.
        permissionCache.setDirty()
        if (!isSuspended) {
            scheduleReinit(message, delay)
        }
    }

    /**
     * Unlike fireReinit, the cache is not marked dirty; only a delayed rebuild is queued.
     */
    fun fireRemoveOrphans(message: String) {
        if (!isSuspended) {
            scheduleReinit(message, removeOrphansDelay)
        }
    }

    /**
     * Each call cancels the pending job without interrupting one that is running, so only the
     * latest request survives. Example: fireReinit at 0 ms and again at 300 ms gives one rebuild
     * near 800 ms. fireRemoveOrphans at 0 ms and then fireReinit at 1000 ms moves the rebuild
     * forward to about 1500 ms. The reverse order pushes it back by two minutes.
     */
    private fun scheduleReinit(message: String, delay: Long) {
        logger.trace { message }
        synchronized(this) {
            reinitJob?.cancel(false)
            // The web-local container is captured now, at scheduling time, and handed to
            // asFutureTask for the deferred block.
            val container = WebLocalScope.getContainer()
            reinitJob = scheduler.schedule(
                {
                    asFutureTask(container) {
                        permissionCache.initCache()
                        // While the calculated graph is not empty, the rebuild schedules itself
                        // again with the same delay.
                        if (permissionCache.calculatePermissionGraph().isNotEmpty()) {
                            scheduleReinit("Reschedule permission cache reinit", delay)
                        }
                    }.run()
                },
                delay,
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * A pending resume is cancelled, so a suspend that follows resume keeps updates paused; an
     * already scheduled rebuild job is not cancelled. Repeated calls change nothing.
     */
    override fun suspend() {
        synchronized(this) {
            if (!isSuspended) {
                resumeJob?.cancel(false)
                isSuspended = true
                permissionCache.setDirty()
            }
        }
    }

    override fun resume() {
        synchronized(this) {
            // A resume that is still pending is not restarted, so calling resume repeatedly does
            // not push the delay further back.
            if (isSuspended && (resumeJob == null || resumeJob?.isDone() == true)) {
                val container = WebLocalScope.getContainer()
                resumeJob = scheduler.schedule(
                    {
                        asFutureTask(container) {
                            isSuspended = false
                            // The flag is cleared before fireReinit, otherwise fireReinit would
                            // skip scheduling. The first rebuild then comes roughly
                            // afterSuspendDelay plus delay after resume, about 120.5 seconds with
                            // the defaults.
                            fireReinit("Update permission cache on resume")
                        }.run()
                    },
                    afterSuspendDelay,
                    TimeUnit.MILLISECONDS
                )
            }
        }
    }

    /**
     * Blocks until the current rebuild job finishes. It returns true at once when no job was ever
     * scheduled, and false while suspended or when the job failed or was cancelled.
     */
    override fun waitForCalculation(): Boolean {
        if (isSuspended) return false
        return try {
            reinitJob?.get()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Runs after construction; the permission constraints start before any listener is attached.
     */
    @PostConstruct
    fun startListen() {
        logger.info { "Start listening changes" }
        permissionConstraints.startListen()

        XdAuthorityHolder.subscribe(entityListener)

        XdRole.subscribe(entityListener)
        XdProjectRole.subscribe(entityListener)
        XdPermission.subscribe(entityListener)

        XdProject.subscribe(entityListener)

        // XdPermission is registered with both listeners, so a permission change can both rebuild
        // the cache and dirty the license filter.
        XdPermission.subscribe(licenseSettingsListener)
        XdService.subscribe(licenseSettingsListener)
        XdLicenseSettings.subscribe(licenseSettingsListener)
    }

    /**
     * Detaches the same registrations that startListen made, stopping the permission constraints
     * last.
     */
    @PreDestroy
    fun stopListen() {
        logger.info { "Stop listening changes" }
        XdAuthorityHolder.unsubscribe(entityListener)

        XdRole.unsubscribe(entityListener)
        XdProjectRole.unsubscribe(entityListener)
        XdPermission.unsubscribe(entityListener)

        XdProject.unsubscribe(entityListener)

        XdPermission.unsubscribe(licenseSettingsListener)
        XdService.unsubscribe(licenseSettingsListener)
        XdLicenseSettings.unsubscribe(licenseSettingsListener)

        permissionConstraints.stopListen()
    }

    /**
     * Wraps the typed listener as a legacy listener and registers it for this entity type.
     */
    private fun <XD : XdEntity> XdEntityType<out XD>.subscribe(listener: XdEntityListener<in XD>) {
        eventsMultiplexerProxy.addListener(entityType, listener.asLegacyListener())
    }

    private fun <XD : XdEntity> XdEntityType<out XD>.unsubscribe(listener: XdEntityListener<in XD>) {
        eventsMultiplexerProxy.removeListener(entityType, listener.asLegacyListener())
    }

    /**
     * Only detaches the listeners; scheduled jobs are left as they are.
     */
    override fun stop() {
        stopListen()
    }


    /**
     * KLogging supplies the logger used by both listeners and by scheduleReinit.
     */
    companion object : KLogging()
}
