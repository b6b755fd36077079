/*
 * Adds a user group to a license's auto-join groups in one DAO transaction and returns the group
 * wrapped for the user-group DAO. The license and the group are first resolved to their stored
 * entities. A team is rejected during that resolution, before anything is added.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings

@Suppress("ClassName")
internal class AddAutoJoinGroupAction(
        private val dao: JetPassSettingsDAO,
        private val license: LicenseSettings,
        private val group: UserGroup
) : () -> UserGroup {

    override fun invoke(): UserGroup {
        return dao.container.daoTransaction {
            val dnqLicense = dao.resolve(license, false, true) as XdLicenseSettings
            // A team makes ifTeam throw, so it is never added as an auto-join group.
            val dnqGroup = dao.container.jetPassUserGroupDelegatingDAO.resolveOrThrowIfTeam(
                    group.id, true,
                    ifTeam = { dao.throwTeamsInAutoJoinGroupsNotSupported(name) }
            )
            dnqLicense.autoJoinGroups.add(dnqGroup)
            // The stored entity is wrapped so that callers get an API UserGroup instead of the
            // persistence object.
            dnqGroup.wrap(dao.container.jetPassUserGroupDAO)
        }
    }
}
