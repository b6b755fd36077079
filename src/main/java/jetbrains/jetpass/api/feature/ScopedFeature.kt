package jetbrains.jetpass.api.feature

import jetbrains.jetpass.api.authority.AuthorityHolder

/**
 * A feature switched on for some groups and teams only.
 */
interface ScopedFeature : HubFeature {
    val scopes: Iterable<AuthorityHolder>?
}
