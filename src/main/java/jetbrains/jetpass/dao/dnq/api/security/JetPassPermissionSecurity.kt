package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.flatMapDistinct

/**
 * Permissions are children of the service that declares them. When xdFixedService is set, it is
 * treated as the parent of every permission checked.
 */
class JetPassPermissionSecurity(
        val xdFixedService: XdService? = null
) : JetPassChildSecurity<XdPermission, XdService>() {

    override val parentSecurity = JetPassServiceSecurity()

    /**
     * The permissions of the services the principal may read.
     */
    override val allSecured: XdQuery<XdPermission>
        get() = parentSecurity.filter(XdService.all()).flatMapDistinct(XdService::permissions)

    override fun getParentItem(xdChild: XdPermission?): XdService? = xdFixedService ?: xdChild?.service
}
