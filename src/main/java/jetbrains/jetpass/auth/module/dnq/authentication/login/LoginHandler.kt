package jetbrains.jetpass.auth.module.dnq.authentication.login

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.login.TransientAuthAttempt
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.core.lang.Try
import jetbrains.jetpass.dao.api.DataAccessException

/**
 * Logs users in through the auth modules, and keeps one-time messages about logins.
 */
interface LoginHandler {
    fun login(credentials: Credentials): UserDetails

    /**
     * Finds or creates the stored user details for an authenticated attempt.
     */
    fun resolve(authAttempt: TransientAuthAttempt, loginContext: LoginContext, clientService: Service?, mayCreateUsers: Boolean): Try<UserDetails, DataAccessException>

    fun getMessages(token: String): List<OneTimeMessage>?

    /**
     * Stores the messages and gives the token to read them once.
     */
    fun putMessages(messages: List<OneTimeMessage>): String

    /**
     * The outcome of each applicable auth module for the credentials.
     */
    fun tryAuthenticate(credentials: Credentials): Iterable<Try<TransientAuthAttempt, AuthenticationException>>
}
