/*
 * Builds a lookup function that turns an API ProjectTeam into its stored XdProjectTeam through the
 * given team DAO.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectTeamDAO
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

/**
 * A team that does not resolve gives null.
 */
private fun projectTeamResolver(teamDAO: JetPassProjectTeamDAO): (ProjectTeam) -> XdProjectTeam? {
    return { t ->
        teamDAO.resolveOrNull(t)
    }
}
