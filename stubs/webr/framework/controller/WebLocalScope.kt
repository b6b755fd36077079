// Stand-in for the web framework's request scope and its job processor: a per-thread bean
// container that work handed to other threads takes along, and a single-thread job processor.
package webr.framework.controller

import jetbrains.exodus.core.dataStructures.Priority
import jetbrains.exodus.core.execution.Job
import mu.KLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicLong

/** Beans scoped to one request or job, by name. */
class BeanContainer {
    val beans = ConcurrentHashMap<String, Any>()
}

object WebLocalScope {
    private val current = ThreadLocal.withInitial { BeanContainer() }

    /** The container of the current thread. */
    @JvmStatic
    fun getContainer(): BeanContainer = current.get()

    /** Runs [block] with [container] as the current thread's container. */
    @JvmStatic
    fun <T> withContainer(container: BeanContainer, block: () -> T): T {
        val previous = current.get()
        current.set(container)
        try {
            return block()
        } finally {
            current.set(previous)
        }
    }
}

/** Runs queued jobs one at a time on its own thread, highest priority first, each in the container of the thread that queued it. */
class BeanContainerAwareSingleThreadDelegatingJobProcessor(private val name: String) {
    private class Queued(val job: Job, val priority: Priority, val seq: Long, val container: BeanContainer) : Comparable<Queued> {
        override fun compareTo(other: Queued) = compareValuesBy(other, this, { it.priority.ordinal }, { -it.seq })
    }

    private val queue = PriorityBlockingQueue<Queued>()
    private val seq = AtomicLong()
    @Volatile
    private var thread: Thread? = null

    @Synchronized
    fun start() {
        if (thread != null) return
        thread = Thread({
            while (!Thread.currentThread().isInterrupted) {
                val next = try { queue.take() } catch (e: InterruptedException) { break }
                try {
                    WebLocalScope.withContainer(next.container) { next.job.execute() }
                } catch (e: Exception) {
                    logger.error(e) { "Job ${next.job.getName()} failed in $name" }
                }
            }
        }, name).apply { isDaemon = true; start() }
    }

    /** Queues [job]; the same job may be queued several times. */
    fun queue(job: Job, priority: Priority): Boolean = queue.add(Queued(job, priority, seq.incrementAndGet(), WebLocalScope.getContainer()))

    /** Stops the worker thread after the job it is running; queued jobs are dropped. */
    @Synchronized
    fun finish() {
        val worker = thread ?: return
        thread = null
        queue.clear()
        worker.interrupt()
        if (worker !== Thread.currentThread()) worker.join()
    }

    companion object : KLogging()
}
