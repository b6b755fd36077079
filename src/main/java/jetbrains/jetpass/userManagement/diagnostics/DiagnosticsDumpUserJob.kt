package jetbrains.jetpass.userManagement.diagnostics

import java.io.File
import java.lang.management.ManagementFactory
import jetbrains.jetpass.userManagement.userJob.UserJob
import org.joda.time.DateTime

/**
 * Writes a diagnostics dump (runtime, memory and the stack of every thread) to a file in
 * [directory] named jetpass-diagnostics-<time>.txt.
 */
class DiagnosticsDumpUserJob(private val directory: File) : UserJob(DiagnosticsDumpUserJob::class.java.name) {

    override fun execute() {
        val runtime = ManagementFactory.getRuntimeMXBean()
        val memory = ManagementFactory.getMemoryMXBean()
        val text = buildString {
            append("Diagnostics dump at ").append(DateTime.now()).append('\n')
            append("JVM: ").append(runtime.vmName).append(' ').append(runtime.vmVersion)
                    .append(", uptime ").append(runtime.uptime).append(" ms\n")
            append("Heap: ").append(memory.heapMemoryUsage).append('\n')
            append("Non-heap: ").append(memory.nonHeapMemoryUsage).append('\n')
            append("Processors: ").append(Runtime.getRuntime().availableProcessors()).append("\n\n")
            ManagementFactory.getThreadMXBean().dumpAllThreads(true, true).forEach {
                checkCancelled()
                append(it)
            }
        }
        directory.mkdirs()
        val file = File(directory, "jetpass-diagnostics-${DateTime.now().toString("yyyyMMdd-HHmmss-SSS")}.txt")
        file.writeText(text)
        logger.info { "Diagnostics dumped to $file" }
    }

    companion object {
        /** The folder of dumps: system property jetpass.diagnostics.dir, else the temp folder. */
        private val defaultDirectory: File
            get() = File(System.getProperty("jetpass.diagnostics.dir") ?: System.getProperty("java.io.tmpdir"))

        /** Queues a dump to the default folder. */
        fun queue() {
            DiagnosticsDumpUserJob(defaultDirectory).queue()
        }
    }
}
