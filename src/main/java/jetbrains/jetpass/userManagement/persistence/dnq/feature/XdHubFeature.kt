package jetbrains.jetpass.userManagement.persistence.dnq.feature

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdNullableBooleanProp
import kotlinx.dnq.xdRequiredStringProp

/**
 * The stored state of a feature flag: on or off (unset: the flag's default) and, for scoped
 * flags, the groups and teams it is on for (none: everybody).
 */
class XdHubFeature(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdHubFeature>() {
        fun find(flag: FeatureFlag<*>): XdHubFeature? = query(XdHubFeature::key eq flag.key).firstOrNull()

        fun findOrCreate(flag: FeatureFlag<*>): XdHubFeature = find(flag) ?: new { key = flag.key }

        /**
         * Whether [flag] is on for [principal]: it must be enabled, and a scoped flag with scopes
         * must have the principal (a group or team) or a group or team of the principal (a user)
         * among them; the All Users group covers everybody.
         */
        fun isEnabled(flag: FeatureFlag<*>, principal: XdEntity?): Boolean {
            val feature = find(flag)
            if (!(feature?.enabled ?: flag.isEnabledByDefault)) return false
            if (!flag.isScoped || feature == null || feature.scopes.isEmpty) return true
            return feature.scopes.asSequence().any { scope ->
                scope == principal || scope == XdAllUsersGroup.instance ||
                        principal is XdBaseUser && (principal.transitiveGroups.contains(scope) || principal.transitiveTeams.contains(scope))
            }
        }
    }

    var key by xdRequiredStringProp(unique = true)
    var enabled by xdNullableBooleanProp()
    val scopes by xdLink0_N(XdAuthorityHolder)
}
