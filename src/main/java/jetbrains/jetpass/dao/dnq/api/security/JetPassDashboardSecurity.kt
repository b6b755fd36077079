/*
 * Works out the current principal's access to dashboards by ranking Dashboard.AccessLevel values.
 * getUserAccessLevel picks one level from ownership, guest-owned status and the dashboard's EDIT
 * or other sharing grants, and canRead and canUpdate compare that level with VIEW and EDIT.
 * Deleting needs real, non-guest ownership. filter builds the union of own, guest-owned and shared
 * dashboards and intersects the given query with it.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.plus
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.union

class JetPassDashboardSecurity : Security<XdDashboard> {

    private val hubPrincipalManager: HubPrincipalManager by bean()

    /**
     * Creation is allowed only when the current principal is an XdUser instance.
     */
    fun canCreate(): Boolean {
        return hubPrincipalManager.xdPrincipal is XdUser
    }

    override fun canRead(xd: XdDashboard?): Boolean {
        return getUserAccessLevel(xd) >= Dashboard.AccessLevel.VIEW
    }

    override fun canUpdate(xd: XdDashboard?): Boolean {
        return getUserAccessLevel(xd) >= Dashboard.AccessLevel.EDIT
    }

    fun getUserAccessLevel(xd: XdDashboard?): Dashboard.AccessLevel {
        // Branch order decides the result. A guest-owned dashboard is settled only by the guest
        // branch, so its sharing grants are never read. A banned guest owner gives NONE even when
        // the dashboard is shared with the user. EDIT grants are tested before view grants, so a
        // user with both gets EDIT.
        return checkPermission(Dashboard.AccessLevel.NONE, Dashboard.AccessLevel.EDIT) { xdUser ->
            when {
                xd == null -> Dashboard.AccessLevel.NONE
                // The guest never gets OWNER. When the guest views its own dashboard it falls into
                // the guest branch and gets at most EDIT.
                xd.owner == xdUser && xdUser !is XdGuestUser -> Dashboard.AccessLevel.OWNER
                xd.owner is XdGuestUser -> when {
                    // The update-project right on the global project lets a user edit any
                    // dashboard owned by a guest who isn't banned.
                    !xd.owner.banned && canEditGuestDashboard() -> Dashboard.AccessLevel.EDIT
                    !xd.owner.banned && xdUser is XdGuestUser -> Dashboard.AccessLevel.VIEW
                    else -> Dashboard.AccessLevel.NONE
                }
                isSharedForEditWith(xd, xdUser) -> Dashboard.AccessLevel.EDIT
                isSharedForViewWith(xd, xdUser) -> Dashboard.AccessLevel.VIEW
                else -> Dashboard.AccessLevel.NONE
            }
        }
    }

    private fun isSharedForEditWith(xd: XdDashboard, forUser: XdBaseUser): Boolean {
        val permissions = xd.permissions.query(
                XdDashboardPermission::permission eq XdDashboardPermission.EDIT
        )

        return permissions.isAnySharedFor(forUser)
    }

    private fun isSharedForViewWith(xd: XdDashboard, forUser: XdBaseUser): Boolean {
        // Any permission value other than EDIT counts as view access.
        val permissions = xd.permissions.query(
                XdDashboardPermission::permission ne XdDashboardPermission.EDIT
        )

        return permissions.isAnySharedFor(forUser)
    }

    /**
     * A grant matches when its principal is the user, one of the user's transitive groups or one
     * of the user's transitive teams. A principal of any other type never matches.
     */
    private fun XdQuery<XdDashboardPermission>.isAnySharedFor(user: XdBaseUser): Boolean {
        val groups = user.transitiveGroups
        val teams = user.transitiveTeams

        // The grants are walked as a sequence, and the walk stops at the first match.
        return asSequence()
                .map { it.principal }
                .any {
                    when (it) {
                        is XdBaseUser -> it == user
                        is XdBaseUserGroup -> groups.contains(it)
                        is XdProjectTeam -> teams.contains(it)
                        else -> false
                    }
                }
    }

    override fun canDelete(xd: XdDashboard?): Boolean {
        // Only a non-guest owner passes this check, so EDIT access alone is not enough to delete.
        return checkPermission { xdPrincipal -> xd != null && xd.owner == xdPrincipal && xdPrincipal !is XdGuestUser }
    }

    override fun filter(unsecured: XdQuery<out XdDashboard>): XdQuery<XdDashboard> {
        return checkPermission(unsecured) { xdPrincipal ->
            val guest = XdGuestUser.instance

            val ownDashboards = XdDashboard.query(XdDashboard::owner eq xdPrincipal)
            val guestDashboards = if (!guest.banned && canEditGuestDashboard()) {
                XdDashboard.query(XdDashboard::owner eq guest)
            } else {
                XdDashboard.emptyQuery()
            }

            // Starts from an empty query and unions in the dashboards referenced by the shares of
            // the principal itself, then those of each transitive group and team. Shares of every
            // permission kind are included.
            val sharedDashboards = XdAuthorityHolder.queryOf(xdPrincipal)
                    .plus(xdPrincipal.transitiveGroups)
                    .plus(xdPrincipal.transitiveTeams)
                    .asSequence()
                    .fold(XdDashboard.emptyQuery()) { query, hierarchy ->
                        query.union(hierarchy.sharedDashboards.mapDistinct(XdDashboardPermission::reference))
                    }

            val allVisibleDashboards = ownDashboards
                    .union(guestDashboards)
                    .union(sharedDashboards)

            unsecured.intersect(allVisibleDashboards)
        }
    }

    /**
     * The update-project permission on the global project serves as the right to manage
     * guest-owned dashboards.
     */
    private fun canEditGuestDashboard() = hasPermission(BuiltinPermission.updateProjectPermissionKey, XdRoots.globalProject)
}
