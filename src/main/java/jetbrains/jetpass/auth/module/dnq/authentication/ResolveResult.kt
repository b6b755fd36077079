package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.exodus.entitystore.Entity

/**
 * What an auth module found for authenticated external details: the stored details, a user
 * similar to the external one, or nothing.
 */
sealed class ResolveResult {
    class UserDetails(val userDetails: Entity) : ResolveResult()
    class SimilarUser(val similarUser: Entity) : ResolveResult()
    object Empty : ResolveResult()
}
