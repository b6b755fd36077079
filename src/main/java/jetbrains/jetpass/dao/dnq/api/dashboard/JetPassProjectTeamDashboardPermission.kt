/*
 * Views a dashboard permission as granted to a project team. It reads the principal inside a
 * legacy transaction and wraps it through the container's project team DAO.
 */
package jetbrains.jetpass.dao.dnq.api.dashboard

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.dashboard.ProjectTeamDashboardPermission
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

class JetPassProjectTeamDashboardPermission(xd: XdDashboardPermission, container: JetPassDAOContainer) : JetPassDashboardPermission(xd, container), ProjectTeamDashboardPermission {
    override fun getProjectTeam(): ProjectTeam? = legacyTransactional {
        // A principal that is not an XdProjectTeam gives a null team rather than an error.
        val team = xd.principal as? XdProjectTeam
        team?.wrap(container.jetPassProjectTeamDAO)
    }
}
