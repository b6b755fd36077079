package jetbrains.jetpass.dao.dnq.api.permissionCache

import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

/**
 * Runs the delayed rebuilds of the permission cache, one at a time, on a daemon thread.
 */
internal class PermissionCacheScheduler {
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "Permission cache updater").apply { isDaemon = true }
    }

    fun schedule(task: () -> Unit, delay: Long, unit: TimeUnit): ScheduledFuture<*> = executor.schedule(Runnable(task), delay, unit)
}

internal val scheduler = PermissionCacheScheduler()

/**
 * [task] as a FutureTask that runs in [container], the request scope of the thread that scheduled
 * it.
 */
internal fun asFutureTask(container: BeanContainer, task: () -> Unit): FutureTask<Unit> =
    FutureTask { WebLocalScope.withContainer(container, task) }
