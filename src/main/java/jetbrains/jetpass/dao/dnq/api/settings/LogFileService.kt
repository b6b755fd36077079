package jetbrains.jetpass.dao.dnq.api.settings

import org.springframework.stereotype.Component

/**
 * The logger names (categories) whose debug messages the log file receives. The logging backend
 * reads a logger's level when the logger is made, so a change holds for loggers made after it.
 */
@Component
class LogFileService {
    @Volatile
    private var categories: List<String> = emptyList()

    val debugCategories: Iterable<String>
        get() = categories

    @Synchronized
    fun setDebugCategories(debugCategories: List<String>) {
        (categories - debugCategories.toSet()).forEach { System.clearProperty(LEVEL_PROPERTY + it) }
        debugCategories.forEach { System.setProperty(LEVEL_PROPERTY + it, "debug") }
        categories = debugCategories.distinct()
    }

    companion object {
        private const val LEVEL_PROPERTY = "org.slf4j.simpleLogger.log."
    }
}
