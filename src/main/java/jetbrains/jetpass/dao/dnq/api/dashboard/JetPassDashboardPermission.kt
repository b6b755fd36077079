/*
 * Base wrapper for a stored dashboard permission. It reads the permission level inside a legacy
 * transaction, and subclasses add a typed view of the principal the permission is granted to.
 */
package jetbrains.jetpass.dao.dnq.api.dashboard

import jetbrains.jetpass.api.dashboard.DashboardPermission
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission

abstract class JetPassDashboardPermission(xd: XdDashboardPermission, container: JetPassDAOContainer) : JetPassUUIDItem<XdDashboardPermission>(xd, container), DashboardPermission {
    override fun getPermission(): String? = legacyTransactional {
        xd.permission
    }
}
