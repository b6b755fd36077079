package jetbrains.jetpass.dao.dnq.api.permissionCache

import jetbrains.jetpass.dao.dnq.api.security.getXdPrincipal
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

/**
 * Off by default for every thread; each thread must turn it on itself.
 */
val PERMISSION_REDUCE_DETECTION_ENABLED: ThreadLocal<Boolean> = object : ThreadLocal<Boolean>() {
    override fun initialValue() = false
}


// Runs body with the current user only when detection is enabled for this thread
fun ifDetectionEnabled(principalManager: HubPrincipalManager, body: (XdBaseUser) -> Unit) {
    if (PERMISSION_REDUCE_DETECTION_ENABLED.get()) {
        val principal = principalManager.getXdPrincipal()
        // A null principal or a principal that is not a user skips the body.
        if (principal is XdBaseUser) {
            body(principal)
        }
    }
}
