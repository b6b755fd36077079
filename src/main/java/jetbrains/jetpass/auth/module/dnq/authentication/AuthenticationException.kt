/*
 * Carries a failed login as a DataAccessException whose code names the reason and whose details
 * hold its parameters. The companion keeps the known codes and a factory for each. Each factory
 * fixes the code and builds the message, and where a login or module is involved it puts the same
 * values into the details. The factories for read-only failures also pass the underlying cause on.
 */
package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.dao.api.DataAccessException

/**
 * A login failed. [code] names the reason for clients, [details] carries its parameters.
 */
open class AuthenticationException(
        code: String,
        message: String,
        details: Map<String, String> = emptyMap(),
        cause: Throwable? = null
) : DataAccessException(code, message, cause, details) {

    companion object {
        const val NO_AUTH_MODULES = "hub-auth-no-modules"
        const val USER_BANNED = "hub-auth-user-banned"
        const val NO_LICENSE = "hub-auth-no-license"
        const val USER_CREATION_DISABLED = "hub-auth-user-creation-disabled"
        /**
         * Shared by two factories: saving a module's user details and creating a user both fail
         * with it.
         */
        const val DATABASE_READONLY = "hub-auth-database-readonly"
        const val REGISTRATION_DISABLED = "hub-auth-registration-disabled"

        /**
         * Built with empty details and no cause.
         */
        fun noAuthModules() = AuthenticationException(NO_AUTH_MODULES, "No authentication module accepts these credentials")

        fun userBanned(login: String) = AuthenticationException(USER_BANNED, "User $login is banned", mapOf("login" to login))

        fun noLicense(message: String) = AuthenticationException(NO_LICENSE, message)

        fun cantCreateUserDisabled() =
                AuthenticationException(USER_CREATION_DISABLED, "No user matches these credentials and creating users is not allowed")

        fun cantCreateUserDetailsReadonly(login: String, moduleName: String, cause: Throwable) = AuthenticationException(
                DATABASE_READONLY, "Cannot save the details of $login from $moduleName: the database is read-only",
                mapOf("login" to login, "module" to moduleName), cause)

        fun cantCreateUserReadonly(login: String, cause: Throwable) = AuthenticationException(
                DATABASE_READONLY, "Cannot create user $login: the database is read-only", mapOf("login" to login), cause)

        /**
         * Unlike cantCreateUserDisabled, names both the login and the module, in the message and
         * in the details.
         */
        fun registrationDisabled(login: String, moduleName: String) = AuthenticationException(
                REGISTRATION_DISABLED, "$moduleName does not allow registering new user $login",
                mapOf("login" to login, "module" to moduleName))
    }
}
