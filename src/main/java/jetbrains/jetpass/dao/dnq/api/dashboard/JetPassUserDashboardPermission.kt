/*
 * Views a dashboard permission as granted to a single user. It reads the principal inside a legacy
 * transaction and wraps it through the container's user DAO.
 */
package jetbrains.jetpass.dao.dnq.api.dashboard

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.dashboard.UserDashboardPermission
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission

class JetPassUserDashboardPermission(xd: XdDashboardPermission, container: JetPassDAOContainer) : JetPassDashboardPermission(xd, container), UserDashboardPermission {
    override fun getUser(): User? = legacyTransactional {
        // A principal that is not an XdBaseUser gives a null user.
        val user = xd.principal as? XdBaseUser
        user?.wrap(container.jetPassUserDAO)
    }
}
