/*
 * Builds a log text only when invoked, joining the given auto-verified service ids with commas.
 */
package jetbrains.jetpass.dao.dnq.api

internal class AutoVerifiedIdentitiesMessage(private val aprioryVerifiedServiceIds: Set<String>) : ()->String {
    override fun invoke() = "Auto-verified identities are ${aprioryVerifiedServiceIds.joinToString(", ")}"
}
