/*
 * Bundles several login errors into one authentication failure with a fixed code. Each error is
 * attached as a suppressed exception, and the token under which their messages were stored is
 * kept.
 */
package jetbrains.jetpass.dao.dnq.api.authority.login

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.dao.api.DataAccessException

internal class AggregateAuthenticationException(val errorListToken: String, errors: List<DataAccessException>)
    : AuthenticationException(CODE, "Log in failed") {
    companion object {
        const val CODE = "hub-auth-login-failed"
    }

    init {
        errors.forEach { addSuppressed(it) }
    }
}
