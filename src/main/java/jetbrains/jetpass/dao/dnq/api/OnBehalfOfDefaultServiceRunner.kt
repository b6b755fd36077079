/*
 * Spring component registered as "privilegedRunner". eval opens a legacy transaction and, inside
 * it, has the autowired principal manager run the given code as root, then returns that code's
 * result.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.dao.api.permissionCache.PrivilegedRunner
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("privilegedRunner")
open class OnBehalfOfDefaultServiceRunner : PrivilegedRunner {

    @Autowired
    lateinit var hubPrincipalManager: HubPrincipalManager

    /**
     * Runs the given code as root inside a transaction.
     */
    override fun <T> eval(privilegedCode: () -> T): T = legacyTransactional {
        hubPrincipalManager.runAsRoot { privilegedCode() }
    }
}
