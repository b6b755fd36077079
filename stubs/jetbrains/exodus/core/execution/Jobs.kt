// Stand-in for the entity store library's job classes: a job and a job with a binary latch.
package jetbrains.exodus.core.execution

abstract class Job {
    open fun getName(): String = javaClass.simpleName
    abstract fun execute()
}

/** A job with a binary latch, released initially; release() is idempotent. */
abstract class LatchJob : Job() {
    private val lock = Object()
    private var held = false

    fun acquire() = synchronized(lock) {
        while (held) lock.wait()
        held = true
    }

    fun tryAcquire(): Boolean = synchronized(lock) { if (held) false else true.also { held = true } }

    fun release() = synchronized(lock) {
        held = false
        lock.notifyAll()
    }
}
