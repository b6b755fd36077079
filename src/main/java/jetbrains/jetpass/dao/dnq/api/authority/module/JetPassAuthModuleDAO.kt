/*
 * Serves auth modules through the generic named-item DAO and adds login, one-time messages and
 * password strength estimation. Creating, updating and wrapping entities are each passed to a
 * provider that the provider manager picks from the API item's class or from the entity. All login
 * entry points build credentials, then run the login handler in a DAO transaction under the root
 * principal, which is also used to read the logged-in user. Two beans are resolved at file level
 * and shared by every instance.
 */
package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.login.OneTimeMessage
import jetbrains.jetpass.auth.module.dnq.authentication.login.SimpleCodeMessage
import jetbrains.jetpass.auth.module.dnq.metrics.AuthMetrics
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.authority.AuthModuleDAO
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.api.checkReadable
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dao.dnq.api.authority.login.LoginHandlerImpl
import jetbrains.jetpass.dao.dnq.api.security.JetPassAuthModuleSecurity
import jetbrains.jetpass.dao.dnq.api.security.getXdPrincipal
import jetbrains.jetpass.dao.dnq.authModule.AuthModuleProviderManager
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import jetbrains.jetpass.userManagement.persistence.password.PasswordHashier
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import jetbrains.exodus.query.NodeBase

/**
 * File-level delegates, so all DAO instances use the same principal manager and holder from the
 * Spring context.
 */
private val hubPrincipalManager by SpringUtils.bean<HubPrincipalManager>(null, false)
private val coreAuthModuleHolder by SpringUtils.bean<CoreAuthModuleHolder>(null, false)

class JetPassAuthModuleDAO(container: JetPassDAOContainer, authMetrics: AuthMetrics) : JetPassNamedMutableDAO<AuthModule, XdAuthModule>(container), AuthModuleDAO {
    override val entityType = XdAuthModule
    override val apiType = AuthModule::class.java
    override val security = JetPassAuthModuleSecurity()
    override val queryExecutor = QueryExecutor(entityType, security)
    // Obtained through the Spring delegate rather than the constructor, unlike the login handler
    // built just below.
    val authModuleProviderManager: AuthModuleProviderManager by SpringUtils.bean()
    val loginHandler = LoginHandlerImpl(container, authMetrics)

    override fun resolveOrNull(id: String): XdAuthModule? = entityType.resolve(id)
    override fun canCreate(item: AuthModule?) = security.canCreate()
    // The provider is chosen from the runtime class of the API item, so each module subtype needs
    // its own registered provider.
    override fun createEntity(item: AuthModule): XdAuthModule = authModuleProviderManager.getProvider(item.javaClass).createEntity(item)
    override fun updateEntity(xd: XdAuthModule, item: AuthModule) {
        authModuleProviderManager.getProvider(item.javaClass).updateEntity(xd, item)
    }

    // Wrapping picks the provider from the entity itself, because no API item exists yet.
    override fun wrapEntity(xd: XdAuthModule): AuthModule = authModuleProviderManager.getProvider(xd).wrapEntity(xd)
    override fun nameFilter(name: String): NodeBase = XdAuthModule::name eq name

    @Throws(DataAccessException::class)
    override fun addAutoJoinGroup(module: AuthModule, userGroup: UserGroup) {
        updateAutoJoinGroup(module, userGroup, true)
    }

    @Throws(DataAccessException::class)
    override fun removeAutoJoinGroup(authProvider: AuthModule, userGroup: UserGroup) {
        updateAutoJoinGroup(authProvider, userGroup, false)
    }

    // A missing module id fails before the transaction opens; the group change and the module
    // lookup then share one transaction.
    private fun updateAutoJoinGroup(module: AuthModule?, userGroup: UserGroup, add: Boolean) {
        val moduleId = module?.id ?: throw ItemNotFoundException("AuthProvider id is required")
        container.daoTransaction {
            val provider = authModuleProviderManager.getProvider<XdAuthModule, AuthModule>(module.javaClass)
            provider.updateAutoJoinGroup(resolve(moduleId, true, true), userGroup, add)
        }

    }

    // Types are filtered in memory over all modules, and the matches are turned back into a query
    // so toSequence applies this DAO's own wrapping.
    override fun getByType(typeName: String): Sequence<AuthModule> = container.daoTransaction {
        XdAuthModule.all().asSequence()
                .filter { it.type == typeName }
                .map { it.entity }
                .asIterable()
                .asQuery(entityType)
                .toSequence(this)
    }

    override fun getByUrl(url: String): AuthModule? = container.daoTransaction {
        // Only the first external module whose matchesUrl is true gets wrapped, so a later match
        // is never tried if that one yields null.
        XdExternalAuthModule.all().asSequence().find { it.matchesUrl(url) }?.wrapIfCanReadOrNull(this)
    }

    @Throws(DataAccessException::class)
    override fun resolve(module: AuthModule, username: String?, password: String?): UserDetails? {
        val credentials = toUsernamePasswordCredentials(username, password)
        return container.daoTransaction {
            val authSettings = module.id.let { resolve(it).checkReadable(this) }
            if (authSettings.credentialsType == UsernamePasswordCredentials::class.java)
                try {
                    authSettings.authenticate(credentials)
                } catch (e: AuthenticationException) {
                    throw DataAccessException(e.message, e)
                }
            else throw DataAccessException("Unsupported credentials")
        }
    }

    @Throws(DataAccessException::class)
    override fun login(username: String, password: String): User = loginUser(username, password, true)

    @Throws(DataAccessException::class)
    override fun login(username: String, password: String, clientServiceId: String?): User = loginUser(username, password, clientServiceId, true)

    @Throws(DataAccessException::class)
    override fun login(credentials: Credentials): UserDetails = login(credentials, true)

    // Root privileges wrap the whole transaction, and createNewTransaction is passed to
    // daoTransaction unchanged.
    fun login(credentials: Credentials, createNewTransaction: Boolean): UserDetails = hubPrincipalManager.runAsRoot {
        container.daoTransaction(createNewTransaction) {
            loginHandler.login(credentials)
        }
    }

    // Differs from the overload below only by carrying clientServiceId into the login context;
    // both end in loginUser with credentials.
    fun loginUser(username: String, password: String, clientServiceId: String?, createNewTransaction: Boolean): User {
        val credentials = toUsernamePasswordCredentials(username, password, clientServiceId)
        return loginUser(credentials, createNewTransaction)
    }

    fun loginUser(username: String, password: String, createNewTransaction: Boolean): User {
        val credentials = toUsernamePasswordCredentials(username, password)
        return loginUser(credentials, createNewTransaction)
    }

    fun loginUser(credentials: Credentials, createNewTransaction: Boolean): User {
        val details = login(credentials, createNewTransaction)
        // The user is read as root again, since the root scope of login ended when it returned.
        return hubPrincipalManager.runAsRoot { details.user }
    }

    fun getMessages(token: String): List<OneTimeMessage>? = loginHandler.getMessages(token)

    // The handler keeps the messages and returns a token for fetching them with getMessages.
    fun putMessages(messages: List<OneTimeMessage>): String {
        return loginHandler.putMessages(messages)
    }

    fun putMessages(vararg codes: String): String {
        // Each code becomes its own message under one token, so putMessages of two codes stores
        // two messages.
        val messages = codes.map { SimpleCodeMessage(it) }
        return putMessages(messages)
    }

    // The policy's reference score from the core holder is paired with the measured statistics so
    // callers can compare the two.
    override fun estimatePassword(plainPassword: String, user: User?, usernames: List<String>): JetPassPasswordStrength {
        return container.daoTransaction {
            // Falls back to the current principal when no user is given or it cannot be resolved
            val xdUser = user?.let { container.jetPassUserDAO.resolve(it) } ?: (hubPrincipalManager.getXdPrincipal() as? XdBaseUser)
            val statistics = PasswordHashier.measure(plainPassword, xdUser, usernames)
            JetPassPasswordStrength(coreAuthModuleHolder.passwordStrengthPolicy, statistics)
        }
    }

    // The username is checked first, so when both fields are empty only the username is reported;
    // null and empty strings are rejected alike.
    private fun toUsernamePasswordCredentials(username: String?, password: String?, clientServiceId: String? = null): UsernamePasswordCredentials {
        if (username.isNullOrEmpty()) {
            throw EmptyFieldException(UsernamePasswordCredentials::class.java.simpleName, UsernamePasswordCredentials::username.name)
        }
        if (password.isNullOrEmpty()) {
            throw EmptyFieldException(UsernamePasswordCredentials::class.java.simpleName, UsernamePasswordCredentials::password.name)
        }
        return UsernamePasswordCredentials(username, password, LoginContext.Basic(null, null, clientServiceId))
    }
}
