package jetbrains.jetpass.service.api

import javax.inject.Named
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.core.threading.ThreadLocalProperty
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * Who the current thread acts for: a user or a service, or nobody. Code that serves a caller runs
 * it through [runAs]; [runAsRoot] acts as the server itself (the root service).
 */
@Named("hubPrincipalManager")
class HubPrincipalManager {

    private var principal: XdAuthorityHolder? by ThreadLocalProperty(HubPrincipalManager::class.simpleName) { null }

    private val container: JetPassDAOContainer by bean()

    /**
     * The principal as an API item (a Service or a User), or null when nobody is acting.
     */
    val currentPrincipal: AuthorityHolder?
        @JvmName("currentPrincipalItem") get() = getCurrentPrincipal()

    fun getCurrentPrincipal(): AuthorityHolder? = principal?.let { xd ->
        legacyTransactional {
            when (xd) {
                is XdService -> container.jetPassServiceDAO.wrapEntity(xd)
                is XdBaseUser -> container.jetPassUserDAO.wrapEntity(xd)
                else -> throw IllegalArgumentException("A principal is a user or a service, not ${xd.entity.type}")
            }
        }
    }

    /**
     * The principal's entity: an XdService or an XdBaseUser (the guest user included), or null.
     */
    val xdPrincipal: XdAuthorityHolder?
        @JvmName("xdPrincipalEntity") get() = principal

    fun getXdPrincipal(): XdAuthorityHolder? = principal

    /**
     * Runs [block] with [principal] as the current principal, then puts the previous one back.
     */
    fun <T> runAs(principal: XdAuthorityHolder?, block: () -> T): T {
        val previous = this.principal
        this.principal = principal
        try {
            return block()
        } finally {
            this.principal = previous
        }
    }

    fun <T> runAsRoot(block: () -> T): T = runAs(legacyTransactional { XdRoots.rootService }, block)
}

