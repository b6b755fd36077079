package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils

/**
 * The auth URL of the current request, which OAuth redirect and icon URIs are built on. The code
 * serving a request sets it; elsewhere it is the server's own auth URL (from the JetPassMainApp
 * bean, or from the system settings without Spring).
 */
object AuthUrl {
    val CURRENT_AUTH_URL: ThreadLocal<String> = ThreadLocal.withInitial {
        (SpringUtils.lookup(JetPassMainApp::class.java, null, false) ?: JetPassMainApp()).authUrl
    }
}
