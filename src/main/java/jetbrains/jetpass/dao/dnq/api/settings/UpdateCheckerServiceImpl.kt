package jetbrains.jetpass.dao.dnq.api.settings

import java.io.IOException
import java.net.URL
import javax.inject.Inject
import jetbrains.jetpass.api.settings.UpdateStatus
import mu.KLogging
import org.joda.time.DateTime
import org.springframework.core.env.Environment
import org.springframework.stereotype.Component

/**
 * Looks for a newer server version at the address of the setting `jetpass.updateCheckUrl`, which
 * answers with the latest version as plain text. A check runs when the status is asked for and the
 * last one is a day old; without an address, or when the address cannot be read, the latest
 * version stays unknown.
 */
@Component
class UpdateCheckerServiceImpl @Inject constructor(env: Environment) {
    private val url: String? = env.getProperty("jetpass.updateCheckUrl")

    private val currentVersion: String? = env.getProperty("jetpass.version") ?: javaClass.`package`?.implementationVersion

    @Volatile
    private var last: VersionStatus? = null

    val recentStatus: UpdateStatus
        get() = last?.takeIf { it.checkedAt.plusDays(1).isAfterNow } ?: check().also { last = it }

    private fun check(): VersionStatus {
        val latest = url?.let { address ->
            try {
                URL(address).openConnection().apply { connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS }
                    .getInputStream().bufferedReader().use { it.readLine()?.trim()?.ifEmpty { null } }
            } catch (e: IOException) {
                logger.warn { "Update check at $address failed: ${e.message}" }
                null
            }
        }
        return VersionStatus(currentVersion, latest, DateTime.now())
    }

    companion object : KLogging() {
        private const val TIMEOUT_MS = 5000
    }
}

/**
 * The outcome of one update check; [latestVersion] is null when it is unknown.
 */
class VersionStatus(val currentVersion: String?, val latestVersion: String?, val checkedAt: DateTime) : UpdateStatus {
    val isUpdateAvailable: Boolean get() = latestVersion != null && latestVersion != currentVersion
}
