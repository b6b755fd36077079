/*
 * Helpers that present project teams through the UserGroup API, either by converting one team or
 * by wrapping a whole team query.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.dnq.api.sequence.EntitySequence
import jetbrains.jetpass.dao.dnq.api.sequence.EntityTransformSequence
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery

/**
 * A ProjectTeam that is not a JetPassProjectTeam gives null instead of a group.
 */
internal fun ProjectTeam.asGroup(): UserGroup? = (this as? JetPassProjectTeam)?.toTeamGroup()

internal fun Sequence<out ProjectTeam>.asGroupSafeSequence(): TeamsAsGroupsSafeSequence = TeamsAsGroupsSafeSequence(this)

internal fun XdQuery<XdProjectTeam>.toGroupSequence(dao: JetPassUserGroupDelegatingDAO): Sequence<UserGroup> {
    // Narrows the query with the team DAO's security filter, runs it with that DAO's query
    // executor, and wraps each resulting team entity as a JetPassTeamAsGroup.
    return EntityTransformSequence(EntitySequence(dao.projectTeamDAO.security.filter(this), dao.projectTeamDAO.queryExecutor)) {
        JetPassTeamAsGroup(it, dao.container)
    }
}
