package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.core.lang.contains
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.queryOf

/**
 * Services can always read, update and delete their own record through isSelf, without holding the
 * matching permission.
 */
class JetPassServiceSecurity : JetPassSecurity<XdService>() {
    override val createPermissionKey = BuiltinPermission.createServicePermissionKey
    override val readPermissionKey = BuiltinPermission.readServicePermissionKey
    override val updatePermissionKey = BuiltinPermission.updateServicePermissionKey
    override val deletePermissionKey = BuiltinPermission.deleteServicePermissionKey

    val jetPass by bean<JetPassMainApp>()

    /**
     * Checks whether the current principal may create a service with the given id and key.
     * Apriori verified services can be created even by banned users.
     */
    fun canCreate(serviceId: String?, serviceKey: String?): Boolean {
        return (hubPrincipalManager.getCurrentPrincipal() as? User)
                ?.let { user ->
                    if (jetPass.aprioryVerifiedServiceIds.contains(serviceId) || jetPass.aprioryVerifiedServiceIds.contains(serviceKey)) {
                        // An apriori verified service id or key lets the principal create it even
                        // when banned.
                        true
                    } else {
                        // Otherwise banned users are refused; when the principal is not a User,
                        // the elvis fallback allows creation.
                        user.isBanned.not()
                    }
                } ?: true
    }

    /**
     * Passing either the permission check or the group-visibility check is enough to read.
     */
    override fun canRead(xd: XdService?) = canReadByPermission(xd) || canReadByGroupVisibility(xd)

    /**
     * Works like [canRead] but doesn't validate group visibility.
     */
    fun canReadByPermission(xd: XdService?) = isSelf(xd) || super.canRead(xd)

    /**
     * Validates read permissions of user for [XdService] by requested user visibility
     */
    fun canReadByGroupVisibility(xd: XdService?): Boolean {
        // A null service is never visible by group.
        if (xd == null) {
            return false
        }
        return checkPermission { xdPrincipal -> xd.isVisibleForUser(xdPrincipal) }
    }

    override fun canUpdate(xd: XdService?) = isSelf(xd) || super.canUpdate(xd)
    override fun canDelete(xd: XdService?) = isSelf(xd) || super.canDelete(xd)
    override fun filter(unsecured: XdQuery<XdService>): XdQuery<XdService> =
        when {
            // Principals without read permission get a narrowed result within the input: a
            // service sees only itself, a non-banned user sees the services visible to it, and
            // anything else gets an empty query.
            hasPermission(readPermissionKey) -> unsecured
            else -> getXdPrincipal(hubPrincipalManager)?.let { principal ->
                when (principal) {
                    is XdService -> XdService.queryOf(principal) intersect (unsecured)
                    is XdBaseUser -> {
                        when {
                            // Banned users see no services, even ones otherwise visible to them.
                            principal.banned -> XdService.emptyQuery()
                            else -> XdService.getServicesVisibleByUser(principal) intersect (unsecured)
                        }
                    }
                    else -> XdService.emptyQuery()
                }
            } ?: XdService.emptyQuery()
        }

    /**
     * The null check keeps a null service from matching a missing principal.
     */
    fun isSelf(xd: XdService?) = xd != null && xd == getXdPrincipal(hubPrincipalManager)
    fun byRoot(): Boolean = getXdPrincipal(hubPrincipalManager) == XdRoots.rootService
}
