/*
 * Callback for a project team that never returns normally, because of its Nothing type; it
 * delegates to the DAO's throwTeamsInAutoJoinGroupsNotSupported, passing the team's name.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

internal class TeamAutoJoinRejecter(private val updater: JetPassSettingsDAO.LicenseSettingsUpdater) : (XdProjectTeam) -> Nothing {
    override fun invoke(it: XdProjectTeam): Nothing {
        updater.dao.throwTeamsInAutoJoinGroupsNotSupported(it.name)
    }
}
