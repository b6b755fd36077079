package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectTeamDAO
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

/**
 * A null from the DAO passes the nullable cast, but a non-null result of another type throws
 * ClassCastException.
 */
private fun projectTeamResolver(teamDAO: JetPassProjectTeamDAO): (ProjectTeam) -> XdProjectTeam? {
    return { t ->
        teamDAO.resolveOrNull(t) as XdProjectTeam?
    }
}
