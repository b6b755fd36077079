/*
 * Acts as the accumulator for folding over groups to be merged, keeping as survivor the group with
 * the most users, with subgroup count breaking ties. Each step moves the losing group into toDie.
 * It also records whether any regular group and whether any All Users group has been seen.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.size

internal class GroupMeasures(val toStay: XdBaseUserGroup?, val toDie: Sequence<XdBaseUserGroup>, val userCount: Int, val subGroupCount: Int, val hasNonAllGroup: Boolean, val hasAllGroup: Boolean) {
    fun withGroup(nextGroup: XdBaseUserGroup): GroupMeasures {
        val hasNonAllGroup = hasNonAllGroup || nextGroup is XdUserGroup
        val hasAllGroup = hasAllGroup || nextGroup is XdAllUsersGroup
        val userCount = nextGroup.users.size()
        val subGroupCount = nextGroup.subGroups.size()
        return when {
            this.toStay == null -> GroupMeasures(nextGroup, toDie, userCount, subGroupCount, hasNonAllGroup, hasAllGroup)
            // The current survivor stays if it has more users, or equal users and at least as many
            // subgroups, so full ties keep the earlier group; with 5 users and 2 subgroups, a next
            // group of 5 users and 3 subgroups replaces it.
            this.userCount >= userCount && (this.userCount != userCount || this.subGroupCount >= subGroupCount) -> GroupMeasures(this.toStay, toDie + sequenceOf(nextGroup), this.userCount, this.subGroupCount, hasNonAllGroup, hasAllGroup)
            else -> GroupMeasures(nextGroup, toDie + sequenceOf(this.toStay), userCount, subGroupCount, hasNonAllGroup, hasAllGroup)
        }

    }
}
