/*
 * Removes a group from a license's auto-join groups in one DAO transaction. Unless users are kept,
 * it also drops the group's users from that license when no remaining auto-join group still covers
 * them. A team is rejected while the group is being resolved.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.license.totalUserCount
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.removeAll
import kotlinx.dnq.query.union

/**
 * Removes auto-join group from the specific license.
 *
 * When [keepUsers] is set, users from given [group] will not be removed from this [license].
 */
@Suppress("ClassName")
internal class RemoveAutoJoinGroupAction(
        private val dao: JetPassSettingsDAO,
        private val license: LicenseSettings,
        private val group: UserGroup,
        private val keepUsers: Boolean
) : () -> Unit {

    override fun invoke() {
        dao.container.daoTransaction {
            val dnqLicense = dao.resolve(license, false, true) as XdLicenseSettings

            val dnqGroupToRemove = dao.container.jetPassUserGroupDelegatingDAO.resolveOrThrowIfTeam(
                    group.id, true,
                    ifTeam = { dao.throwTeamsInAutoJoinGroupsNotSupported(name) }
            )
            dnqLicense.autoJoinGroups.remove(dnqGroupToRemove)

            // Users are removed only when the license has both a key and a name and is not bound
            // to the root host service.
            if (!keepUsers && dnqLicense.licenseKey != null && dnqLicense.licenseName != null
                    && dnqLicense.service != XdRoots.rootService.hostService) {
                val licenseUserCount = dao.licenseCache.getLicense(dnqLicense).totalUserCount
                // When the license's total user count equals Int.MAX_VALUE, user removal is
                // skipped entirely.
                if (licenseUserCount < Int.MAX_VALUE) {
                    // This fold runs after the remove above, so the removed group is no longer
                    // among the autoJoinGroups. For example, with groups A and B left, a user in
                    // the removed group who is also in B stays, while a user who is only in the
                    // removed group is removed.
                    val otherGroupUsers = dnqLicense.autoJoinGroups.asSequence().fold(XdBaseUser.emptyQuery()) { acc, g ->
                        acc.union(g.transitiveUsers)
                    }
                    dnqLicense.users.removeAll(dnqGroupToRemove.transitiveUsers.exclude(otherGroupUsers))
                }
            }
        }
    }
}
