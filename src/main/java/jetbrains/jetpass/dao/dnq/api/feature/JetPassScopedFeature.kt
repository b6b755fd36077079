/*
 * Extends a hub feature with the authority holders it is scoped to, read from the backing entity
 * inside a legacy transaction. User groups and project teams among the scopes are each wrapped
 * through their own DAO and joined into one sequence.
 */
package jetbrains.jetpass.dao.dnq.api.feature

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.feature.ScopedFeature
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.sequence.UnionSequence
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.impl.EmptySequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag

import kotlinx.dnq.query.filterIsInstance

class JetPassScopedFeature<T : Any>(flag: FeatureFlag<T>, container: JetPassDAOContainer) :
    JetPassHubFeature<T>(flag, container), ScopedFeature {

    override val scopes: Iterable<AuthorityHolder>
        get() = legacyTransactional {
            // When there is no backing entity, the result is an empty sequence rather than null.
            xd?.run {
                // Only scopes that are user groups or project teams appear in the result; scopes
                // of any other type are left out.
                UnionSequence(
                    (scopes.filterIsInstance(XdBaseUserGroup)).toSequence(container.jetPassUserGroupDAO),
                    (scopes.filterIsInstance(XdProjectTeam)).toSequence(container.jetPassProjectTeamDAO)
                )
            } ?: EmptySequence
        }
}
