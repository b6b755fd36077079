/*
 * Runs login across the auth modules that accept the given credentials, in their sorted order, and
 * turns the first successful authentication into stored user details. Each module's attempt goes
 * through authenticate, which asks the module's provider to find existing details or a similar
 * user. resolve then updates, merges or creates the details and checks the ban and the license.
 * Username/password logins are wrapped in throttling, which is lifted on success or when no module
 * produced an error. When no module succeeds, the errors are stored as one-time messages under a
 * token and thrown together as a single AggregateAuthenticationException.
 */
package jetbrains.jetpass.dao.dnq.api.authority.login

import jetbrains.jetpass.auth.module.dnq.authentication.login.OneTimeMessage
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.login.TransientAuthAttempt
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.api.authority.module.UserCreationAuthModule
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.ResolveResult
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.login.ErrorMessage
import jetbrains.jetpass.auth.module.dnq.authentication.login.LoginHandler
import jetbrains.jetpass.auth.module.dnq.metrics.AuthMetrics
import jetbrains.jetpass.core.lang.Either
import jetbrains.jetpass.core.lang.Try
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.LicenseViolationException
import jetbrains.jetpass.dao.api.ServiceIsReadonlyException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassServiceDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDAO
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassAuthModuleDAO
import jetbrains.jetpass.dao.dnq.api.authority.module.UserCreationAuthModuleProvider
import jetbrains.jetpass.dao.dnq.authModule.AuthModuleProviderManager
import jetbrains.jetpass.dao.dnq.throttling.ThrottlingException
import jetbrains.jetpass.dao.dnq.throttling.throttled
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdUserCreationAuthModule
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import mu.KLogging

/**
 * Held at file level and shared by every LoginHandlerImpl instance, so a token handed out by one
 * instance can be read through another.
 */
private val messageListStore = OneTimeStore<List<OneTimeMessage>>()

class LoginHandlerImpl(val daoContainer: JetPassDAOContainer, internal val authMetrics: AuthMetrics) : LoginHandler {

    // Obtained through a property delegate from SpringUtils. It picks the provider that resolves
    // existing users or creates new ones for a given module.
    private val authModuleProviderManager by SpringUtils.bean<AuthModuleProviderManager>()

    // These four accessors read the container on every access and do not cache the DAO.
    val authModuleDAO : JetPassAuthModuleDAO get() = daoContainer.jetPassAuthModuleDAO
    val serviceDAO : JetPassServiceDAO get() = daoContainer.jetPassServiceDAO
    val userDetailsDAO : JetPassUserDetailsDAO get() = daoContainer.jetPassUserDetailsDAO
    val userDAO : JetPassUserDAO get() = daoContainer.jetPassUserDAO

    // Chooses throttled or plain login by the credential type, then unfolds the result: a success
    // returns the details, and a failure throws the aggregate built from the collected errors.
    override fun login(credentials: Credentials): UserDetails {
        // The client service is looked up by the id in the login context and passed on, so that
        // resolve can check the user's license for it.
        val clientService = serviceDAO[credentials.context.clientServiceId]
        return (when {
            credentials is UsernamePasswordCredentials -> loginThrottled(credentials, clientService)
            else -> loginPlain(credentials, clientService)
        }.unfoldOrThrow {
            // Errors are ordered with resolve errors first, then other auth errors, then only the
            // last bad-credentials error. Example: modules A and B reject the password and C
            // throws a configuration error, so the list becomes C's error followed by B's
            // bad-credentials error. An empty list, which happens when no module applied, is
            // replaced by the no-auth-modules error.
            throw aggregate(
                    (
                            (it.filterIsInstance<LoginResult.LoginError.ResolveError>()) +
                            it.filterIsInstance<LoginResult.LoginError.AuthError>() +
                            listOfNotNull(it.filterIsInstance<LoginResult.LoginError.AuthBadCredentials>().lastOrNull())
                    ).map { error -> error.error }.ifEmpty { listOf(AuthenticationException.noAuthModules()) }

            )
        })
    }

    // Inside one legacyTransactional block, turns an authenticated attempt into stored details. It
    // first tries the known details refreshed from the external ones, then a merge into a similar
    // user, then a new user if allowed. The result is rejected for a banned user or for a user
    // without a license for the client service. Any failed step returns its failure at once.
    override fun resolve(authAttempt: TransientAuthAttempt, loginContext: LoginContext, clientService: Service?, mayCreateUsers: Boolean): Try<UserDetails, DataAccessException> {
        return legacyTransactional {
            // Known details are first overwritten with the fresh external details. In read-only
            // mode tryUpdatePersistedDetails only logs a warning and login continues.
            authAttempt.persistedUserDetails?.let { tryUpdatePersistedDetails(it, authAttempt.externalUserDetails) }
            // The attempt carries only API objects, so the details are looked up again by id to
            // get the entity.
            var persistedUserDetails = authAttempt.persistedUserDetails?.id?.let { XdBaseUserDetails.resolve(it) }
            val similarUser = authAttempt.similarUser?.id?.let { XdUser.resolve(it) }
            // A merge is tried only when no details are linked yet. On success it fills
            // persistedUserDetails, which also skips user creation below.
            if (persistedUserDetails == null && similarUser != null) {
                mergeDetailsToSimilarUser(authAttempt, similarUser, loginContext).let {
                    if (it is Try.Failure) return@legacyTransactional Try.fail(it.error)
                    if (it is Try.Success) persistedUserDetails = it.value
                }
            }
            if (persistedUserDetails == null && mayCreateUsers) {
                // try to create new user only if user didn't exist before
                createNewUser(authAttempt, loginContext).let {
                    if (it is Try.Failure) return@legacyTransactional Try.fail(it.error)
                    if (it is Try.Success) persistedUserDetails = it.value
                }
            }
            // persistedUserDetails != null means we have persisted details that we can use to login
            persistedUserDetails?.let {
                logger.debug { "Auth module ${authAttempt.authModule.name}: resolved details ${it.uuid}" }
                if (it.user.banned) {
                    return@legacyTransactional Try.fail(AuthenticationException.userBanned(it.user.login))
                }
                // The license check runs only when a client service was given; a null service
                // skips it.
                if (clientService != null) {
                    val service = serviceDAO.resolve(clientService)
                    if (!service.isLicensedFor(it.user)) {
                        logger.info { "User ${it.user.login} is authenticated but has no license for ${clientService.name} service" }
                        return@legacyTransactional Try.fail(AuthenticationException.noLicense("You have no license for ${clientService.name}"))
                    }
                }
                Try.success(userDetailsDAO.wrapEntity(it))
            } ?: run {
                logger.warn { "Found neither persisted details nor similar user and user creation was forbidden." }
                Try.fail(AuthenticationException.cantCreateUserDisabled())
            }
        }
    }

    /**
     * The messages are handed out once; an unknown or expired token gives
     * null.
     */
    override fun getMessages(token: String): List<OneTimeMessage>? = messageListStore[token]

    // The token returned by the store becomes the error-list token of an aggregate exception.
    override fun putMessages(messages: List<OneTimeMessage>): String = messageListStore.put(messages)

    // Only authenticates and does not resolve or create users. It returns one result per
    // applicable module, and username/password credentials go through throttling.
    override fun tryAuthenticate(credentials: Credentials): Iterable<Try<TransientAuthAttempt, AuthenticationException>> {
        return legacyTransactional {
            when {
                credentials is UsernamePasswordCredentials -> tryAuthenticateThrottled(credentials)
                else -> tryAuthenticatePlain(credentials)
            }
        }
    }

    // Tries the modules lazily in order and stops after the first one whose attempt resolves to
    // details, so later modules are never called. Example: with modules A, B and C where B
    // succeeds, the results hold A's error and B's success, and C is skipped. Each tried module
    // increments the login meter, and each failed authentication increments the failed meter. A
    // resolve failure does not increment the failed meter.
    private fun loginPlain(credentials: Credentials, clientService: Service?): Either<UserDetails, List<LoginResult.LoginError<*>>> = legacyTransactional {
        val results = getApplicableModules(credentials).asSequence().map { authModule ->
            authMetrics.incLoginMeter(authModule.name)
            val authTry = authenticate(authModule, credentials)
            when (authTry) {
                is Try.Success -> {
                    val resolveTry = resolve(authTry.value, credentials.context, clientService, true)
                    when (resolveTry) {
                        is Try.Success -> LoginResult.LoginSuccess(resolveTry.value)
                        is Try.Failure -> LoginResult.LoginError.ResolveError(resolveTry.error)
                    }
                }
                is Try.Failure -> {
                    authMetrics.incFailedLoginMeter(authModule.name)
                    val error = authTry.error
                    if (error is BadCredentialsException) {
                        LoginResult.LoginError.AuthBadCredentials(error)
                    } else {
                        LoginResult.LoginError.AuthError(error)
                    }
                }
            }
        }.takeUntilInclusive { it is LoginResult.LoginSuccess }.toList()

        // At most one success can be in the list, because takeUntilInclusive stops at it. Without
        // a success every entry is an error, and that list, possibly empty, is returned.
        results.filterIsInstance<LoginResult.LoginSuccess>().singleOrNull()?.let {
            Either.Success(it.details)
        } ?: Either.Failure(results.filterIsInstance<LoginResult.LoginError<*>>())
    }

    // Runs loginPlain under throttling keyed by username and the captcha key. A
    // ThrottlingException from throttled is turned into a single-error aggregate and thrown.
    private fun loginThrottled(credentials: UsernamePasswordCredentials, clientService: Service?) : Either<UserDetails, List<LoginResult.LoginError<*>>> {
        try {
            val captchaVerified = credentials.isReCaptchaVerified
            val captchaKey = XdInternalSettings.instance.captchaPublicKey
            return throttled(credentials.username, captchaKey, captchaVerified) { throttling ->
                val either = loginPlain(credentials, clientService)
                if (either !is Either.Success) {
                    // a failure without errors is not limited
                    if ((either as Either.Failure<List<LoginResult.LoginError<*>>>).value.isEmpty()) {
                        throttling.dontLimit()
                    }
                } else {
                    // a successful login is not limited
                    throttling.dontLimit()
                }
                // When the captcha was verified and the login still failed with errors, a
                // captcha-specific throttling error is placed ahead of the other errors. As an
                // AuthError it therefore leads the auth errors in login's ordering.
                if (captchaVerified && either is Either.Failure && either.value.isNotEmpty()) {
                    Either.Failure(
                        listOf(
                            LoginResult.LoginError.AuthError(
                                ThrottlingException.failedWithCaptcha(credentials.username, captchaKey)
                            )
                        ) + either.value
                    )
                } else {
                    either
                }
            }
        } catch (throttlingException : ThrottlingException) {

            // The exception is thrown rather than returned, so login's unfoldOrThrow never sees
            // this case.
            throw toAggregate(throttlingException)
        }
    }

    // Takes items up to and including the first one matching the predicate
    private fun <T> Sequence<T>.takeUntilInclusive(predicate: (T) -> Boolean) : List<T> {
        // An empty sequence gives an empty list. Without a match, every item is taken.
        val result = ArrayList<T>()
        // Iterating here drives the lazy map in loginPlain, so breaking out also stops
        // authenticating further modules.
        for (item in this) {
            result.add(item)
            if (predicate(item)) {
                break
            }
        }
        return result
    }

    // Unlike loginPlain, this authenticates against every applicable module eagerly and does not
    // stop at the first success.
    private fun tryAuthenticatePlain(credentials: Credentials): Iterable<Try<TransientAuthAttempt, AuthenticationException>> {
        return legacyTransactional {
            getApplicableModules(credentials).map { authModule ->
                authenticate(authModule, credentials)
            }
        }
    }

    private fun tryAuthenticateThrottled(credentials: UsernamePasswordCredentials): Iterable<Try<TransientAuthAttempt, AuthenticationException>> {
        return throttled(credentials.username, XdInternalSettings.instance.captchaPublicKey, credentials.isReCaptchaVerified) { throttling ->
            tryAuthenticatePlain(credentials).also {
                // Throttling is lifted when no module applied or any module accepted the
                // credentials, so only attempts where every module failed count toward the limit.
                if (!it.any() || it.any { attempt -> attempt is Try.Success }) {
                    throttling.dontLimit()
                }
            }
        }
    }

    // Asks one module to authenticate. A null result means rejected credentials and becomes
    // BadCredentialsException, an AuthenticationException becomes a failure, and any other
    // exception is logged and rethrown. On success the module's provider looks for existing
    // details or a similar user, and the transient attempt is built from what it finds.
    internal fun authenticate(authModule: XdAuthModule, credentials: Credentials): Try<TransientAuthAttempt, AuthenticationException> {
        logger.debug { "Auth module ${authModule.name}: try authenticate $credentials" }
        return try {
            authModule.authenticate(credentials)
        } catch (e: AuthenticationException) {
            logger.info(e) { "Auth module ${authModule.name}: cannot authenticate $credentials" }
            // This return leaves the whole method and skips the let chain below.
            return Try.fail(e)
        } catch (e: Exception) {
            logger.warn(e) {"Auth module ${authModule.name} produced unexpected error on the authentication of $credentials" }
            throw e
        }?.let { details ->
            logger.debug { "Auth module ${authModule.name} authenticated: $credentials" }

            // The kind of resolve result decides which of the persisted details or the similar
            // user is set; any other result leaves both null.
            val resolveResult = authModuleProviderManager.getProvider(authModule)
                    .tryResolve(userDetailsDAO, authModule, details, credentials.context)
            Try.success(TransientAuthAttemptImpl(authModuleDAO.wrapEntity(authModule), details,
                    (resolveResult as? ResolveResult.UserDetails)?.userDetails?.let { userDetailsDAO.wrapEntity(it.toXd<XdBaseUserDetails>()) },
                    (resolveResult as? ResolveResult.SimilarUser)?.similarUser?.let { userDAO.wrapEntity(it.toXd<XdBaseUser>()) }))
        } ?: Try.fail(BadCredentialsException().also {
            logger.info { "Authentication of $credentials against ${authModule.name} module failed: ${it.message}" }

        })
    }

    // Overwrites the stored details with the external ones. In read-only mode the update is
    // skipped with a warning, and the login goes on with the old details.
    internal fun tryUpdatePersistedDetails(persistedDetails: UserDetails, externalDetails: UserDetails) {
        try {
            userDetailsDAO.update(persistedDetails.id, externalDetails, false)
        } catch (e: ServiceIsReadonlyException) {
            logger.warn { "Can't update persistent details [${persistedDetails.id}] because of the read-only mode is on. Skipped." }
        }
    }

    // Sorted auth modules applicable to the given credentials
    private fun getApplicableModules(credentials: Credentials): List<XdAuthModule> {
        // XdAuthModule.sorted fixes the order in which modules are tried, and isApplicable decides
        // for each module whether it takes these credentials.
        val applicableModules = XdAuthModule.sorted.filter { it.isApplicable(credentials) }.toList()
        logApplicableModules(credentials, applicableModules)
        return applicableModules
    }

    private fun logApplicableModules(credentials: Credentials, applicableModules: List<XdAuthModule>) {
        // The padding width is the longest module name. It falls back to 10 when there are no
        // modules.
        val longestName = XdAuthModule.all().asSequence().map { it.name.length }.maxOrNull() ?: 10
        // Lists every module, not only the applicable ones, with its enabled state and an
        // applicable mark. Names are right-aligned to the longest name. For example, with name
        // lengths 3 and 8, the 3-letter name gets five leading spaces.
        val message = XdAuthModule.all().asSequence().fold(
            StringBuilder("Authentication of $credentials (${credentials.javaClass.simpleName}):\n")
        ) { builder, module ->
            builder.appendln(
                "\t* ${module.name.padStart(longestName)}:" +
                        "\t ${if (module.disabled) "disabled" else "enabled"}" +
                        "\t ${if (module in applicableModules) "applicable" else ""}"
            )
        }
        logger.debug { message.toString() }
    }

    // Persists the external details attached to the similar user and records access with the login
    // context. Authentication errors and read-only transactions become failures, and any other
    // exception propagates.
    internal fun mergeDetailsToSimilarUser(authAttempt: TransientAuthAttempt, similarUser: XdUser, loginContext: LoginContext): Try<XdBaseUserDetails, DataAccessException> {
        return try {
            Try.success(userDetailsDAO.persist(authAttempt.externalUserDetails, similarUser).also {
                logger.debug { "Auth module ${authAttempt.authModule.name}: found existing similar user ${similarUser.presentation} and merged external details into him" }
                it.access(loginContext)
            })
        } catch (e: AuthenticationException) {
            logger.error(e) {"Auth module ${authAttempt.authModule.name}: error in the merging of external user details to the found similar user ${similarUser.presentation}"}
            Try.fail(e)
        } catch (e: ReadonlyTransactionException) {
            logger.warn(e) {"Auth module ${authAttempt.authModule.name}: found existing similar Hub user ${similarUser.presentation} for external user ${authAttempt.externalUserDetails.email} but cannot save new user details because the Hub's database is in the readonly mode"}
            Try.fail(AuthenticationException.cantCreateUserDetailsReadonly(similarUser.login, authAttempt.authModule.name, e))
        }
    }

    // Casts the attempt's module to XdUserCreationAuthModule, so any other module type makes the
    // cast throw. The module's provider creates the user, and authentication or license errors
    // become failures.
    internal fun createNewUser(authAttempt: TransientAuthAttempt, loginContext: LoginContext): Try<XdBaseUserDetails, DataAccessException> {
        val xdModule = authModuleDAO.resolve(authAttempt.authModule) as XdUserCreationAuthModule
        val provider = resolveUserCreationProvider(xdModule)

        return try {
            Try.success(provider.createNewUser(userDetailsDAO, xdModule, authAttempt.externalUserDetails, loginContext))
        } catch (e: AuthenticationException) {
            Try.fail(e)
        } catch (e: LicenseViolationException) {
            logger.warn(e) {"Auth module ${xdModule.name}: authenticated successfully but failed to create a new user because the creation violates the current license"}
            Try.fail(e)
        }
    }

    // The unchecked cast fixes the provider's type parameters, so that createNewUser can pass any
    // UserDetails to it.
    private fun resolveUserCreationProvider(xdModule: XdUserCreationAuthModule) : UserCreationAuthModuleProvider<UserCreationAuthModule, XdUserCreationAuthModule, UserDetails> {
        @Suppress("UNCHECKED_CAST")
        return authModuleProviderManager.getProvider(xdModule) as UserCreationAuthModuleProvider<UserCreationAuthModule, XdUserCreationAuthModule, UserDetails>
    }

    // stores the error messages under a token and wraps the errors into one exception carrying that token
    private fun aggregate(errors: List<DataAccessException>): AggregateAuthenticationException {
        // Each error becomes an ErrorMessage, and the returned token becomes the exception's
        // errorListToken.
        return AggregateAuthenticationException(putMessages(errors.map { ErrorMessage(it) }), errors)
    }

    // Outcome for each tried module in loginPlain: a success carrying the details, or an error
    // kind that login uses to order and filter the errors.
    private sealed class LoginResult {
        class LoginSuccess(val details: UserDetails) : LoginResult()
        sealed class LoginError<out E : DataAccessException>(val error: E) : LoginResult() {
            /**
             * Kept apart from AuthError so that login can report only the last bad-credentials
             * error.
             */
            class AuthBadCredentials(error: BadCredentialsException) : LoginError<BadCredentialsException>(error)
            class AuthError(error: AuthenticationException) : LoginError<AuthenticationException>(error)
            class ResolveError(error: DataAccessException) : LoginError<DataAccessException>(error)
        }
    }

    // Supplies the logger used throughout the handler.
    companion object: KLogging()

    // Used for a throttling failure, which stands in place of all per-module errors.
    private fun toAggregate(error: DataAccessException): AggregateAuthenticationException {
        return aggregate(listOf(error))
    }

}
