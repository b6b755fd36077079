/*
 * Views a dashboard permission as granted to a user group. It reads the principal inside a legacy
 * transaction and wraps it through the delegating group DAO, which builds a group view of the
 * principal.
 */
package jetbrains.jetpass.dao.dnq.api.dashboard

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.dashboard.UserGroupDashboardPermission
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

class JetPassUserGroupDashboardPermission(xd: XdDashboardPermission, container: JetPassDAOContainer) : JetPassDashboardPermission(xd, container), UserGroupDashboardPermission {
    override fun getUserGroup(): UserGroup? = legacyTransactional {
        // Both XdBaseUserGroup and XdProjectTeam principals are passed to wrapEntityAsGroup, so a
        // team can appear as a group here; any other principal gives null.
        if (xd.principal is XdBaseUserGroup || xd.principal is XdProjectTeam) {
            container.jetPassUserGroupDelegatingDAO.wrapEntityAsGroup(xd.principal)
        } else
            null
    }
}
