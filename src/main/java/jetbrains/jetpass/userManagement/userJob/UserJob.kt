package jetbrains.jetpass.userManagement.userJob

import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import mu.KLogging

/**
 * A long-running job started on behalf of a user, run on a background thread by [queue]. The job
 * polls [checkCancelled] and stops once [cancel] was called.
 */
abstract class UserJob(val jobId: String) {
    @Volatile
    var isCancelled = false
        private set

    abstract fun execute()

    fun cancel() {
        isCancelled = true
    }

    /** Throws [CancellationException] once the job is cancelled. */
    protected fun checkCancelled() {
        if (isCancelled) throw CancellationException("Job $jobId is cancelled")
    }

    /** Runs the job on the user-job thread; jobs run one after another, in queue order. */
    fun queue(): Future<*> = executor.submit {
        try {
            execute()
        } catch (e: CancellationException) {
            logger.info { "Job $jobId cancelled" }
        } catch (e: Exception) {
            logger.error(e) { "Job $jobId failed" }
        }
    }

    companion object : KLogging() {
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "UserJobs").apply { isDaemon = true } }
    }
}
