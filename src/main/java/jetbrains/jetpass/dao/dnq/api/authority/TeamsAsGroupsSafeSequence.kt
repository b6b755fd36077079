/*
 * Presents a sequence of project teams as user groups by mapping each team through asGroup and
 * wrapping the mapped sequence in ExcludeNullSequence, with every Sequence call delegated to that
 * chain.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.dnq.api.sequence.ExcludeNullSequence
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.TransformSequence

class TeamsAsGroupsSafeSequence(source: Sequence<ProjectTeam>)
    : Sequence<UserGroup> by ExcludeNullSequence(TransformSequence(source, ProjectTeam::asGroup))
