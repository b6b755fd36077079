/*
 * Runtime exception whose message reports a resolve that returned null although user creation was
 * allowed. The message lists the module name, the credentials and the ids of any found details or
 * similar user.
 */
package jetbrains.jetpass.dao.dnq.api.authority.login

import jetbrains.jetpass.api.authority.login.TransientAuthAttempt
import jetbrains.jetpass.api.authority.module.Credentials

internal class NullResolutionException(credentials: Credentials, attempt: TransientAuthAttempt)
    : RuntimeException(createMessage(credentials, attempt)) {
    companion object {

        fun createMessage(credentials: Credentials, attempt: TransientAuthAttempt) = buildString {
            append("Resolve returned null value despite the user creation permission. Must be a business logic error. Details: \n")
            append("Auth Module: ${attempt.authModule.name}\n")
            append("Credentials: $credentials\n")
            // Absent details or an absent user print as the text null.
            append("Found existing details: ${attempt.persistedUserDetails?.id}\n")
            append("Found similar user: ${attempt.similarUser?.id}\n")
        }
    }
}
