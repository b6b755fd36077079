package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.OnDelete
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp

/**
 * A share of a dashboard with a user, group or team; [permission] [EDIT] lets them edit it, any
 * other value lets them view it.
 */
class XdDashboardPermission(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdDashboardPermission>() {
        const val EDIT = "EDIT"

        fun new(dashboard: XdDashboard, principal: XdAuthorityHolder, permission: String?): XdDashboardPermission = new {
            dashboard.permissions.add(this)
            this.principal = principal
            this.permission = permission
        }
    }

    var permission by xdStringProp()
    var principal: XdAuthorityHolder by xdLink1(XdAuthorityHolder::sharedDashboards, onTargetDelete = OnDelete.CASCADE)
    var reference: XdDashboard by xdParent(XdDashboard::permissions)
}
