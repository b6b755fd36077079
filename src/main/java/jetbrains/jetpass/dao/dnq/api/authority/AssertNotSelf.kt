/*
 * Builds a deferred check that throws SecurityViolationException when isSelf is true.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.dao.api.SecurityViolationException

private fun assertNotSelf(isSelf: Boolean): () -> Unit {
    return {
        if (isSelf) {
            throw SecurityViolationException("User can't change his own ban status")
        }
    }
}
