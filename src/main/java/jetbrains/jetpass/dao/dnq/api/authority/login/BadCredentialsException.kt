/*
 * Fixed-code authentication failure for credentials that a module did not accept.
 */
package jetbrains.jetpass.dao.dnq.api.authority.login

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException

internal class BadCredentialsException : AuthenticationException("hub-auth-credentials-bad", "Bad credentials")
