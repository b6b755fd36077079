package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.core.threading.IdentifierLocks
import jetbrains.jetpass.core.time.minute

/**
 * One lock table shared by all LicenseSettings, with a one-minute eviction timeout.
 */
private val idLock = IdentifierLocks<String>(evictionTimeoutMillis = 1.minute)

fun <T> LicenseSettings.evalWithLock(action: () -> T): T {
    // runs the action under a lock held per license settings id
    return idLock.lock(id) {
        action()
    }

}
