/*
 * Stores and lists dashboards. It creates them for the current user, returns each user's
 * dashboards in that user's order, edits shared and per-user fields, and manages sharing
 * permissions. Most entry points run inside a DAO transaction and look entities up with resolve.
 * XdUserDashboard links hold each user's favorite flag and ordinal. Code that deletes links or
 * changes an ordinal then calls XdUserDashboard.normalizeOrder for the affected user. Wrapped
 * dashboards carry a UserInfo built here, whose values are read from the live entities when asked
 * for.
 */
package jetbrains.jetpass.dao.dnq.api.dashboard

import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.api.dashboard.DashboardPermission
import jetbrains.jetpass.api.dashboard.ProjectTeamDashboardPermission
import jetbrains.jetpass.api.dashboard.UserDashboardPermission
import jetbrains.jetpass.api.dashboard.UserGroupDashboardPermission
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.dashboard.DashboardDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.checkReadable
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.security.JetPassDashboardSecurity
import jetbrains.jetpass.dao.dnq.api.security.checkPermission
import jetbrains.jetpass.dao.dnq.api.security.getXdPrincipal
import jetbrains.jetpass.dao.dnq.api.sequence.UnionSequence
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dao.dnq.query.value.daoContainer
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.EmptySequence
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDashboard
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.isDefined

/**
 * Obtained through a Spring bean delegate at file level, so all DAO instances share it. It is used
 * only to find the current principal.
 */
private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean(null, false)

class JetPassDashboardDAO(container: JetPassDAOContainer) :
        JetPassMutableDAO<Dashboard, XdDashboard>(container),
        DashboardDAO {

    override val entityType = XdDashboard

    override val apiType: Class<Dashboard> = Dashboard::class.java

    override val security = JetPassDashboardSecurity()

    override val queryExecutor = QueryExecutor(XdDashboard, security)

    override fun resolveOrNull(id: String): XdDashboard? {
        return entityType.resolve(id)
    }

    // The item is ignored: the right to create depends only on the security object.
    override fun canCreate(item: Dashboard?): Boolean {
        return security.canCreate()
    }

    override fun createEntity(item: Dashboard): XdDashboard {
        // A principal that is not an XdBaseUser, including no principal at all, falls back to the
        // guest user, who then owns the new dashboard.
        val xdUser = getXdPrincipal(hubPrincipalManager) as? XdBaseUser ?: XdGuestUser.instance
        return XdDashboard.new(item.name, xdUser, item.data).also {
            // The owner's link is created right away with true as the third argument, the slot
            // updateEntity fills with the favorite flag. This puts the new dashboard in the
            // creator's list at once.
            XdUserDashboard.getOrCreate(xdUser, it, true)
        }
    }

    override fun getAllItems(): Sequence<Dashboard> {
        return container.daoTransaction {
            // The lambda receives the current principal and builds that principal's list in two
            // parts.
            checkPermission(EmptySequence, XdDashboard.all().toSequence(this@JetPassDashboardDAO), { xdPrincipal ->
                val xdUserDashboardsToCleanUp = xdPrincipal.dashboards
                        .toList()
                        .filter { security.canRead(it.reference).not() }
                // Links to dashboards the user can no longer read are deleted first, so they don't
                // appear or leave gaps in the order. normalizeOrder runs only if something was
                // removed.
                xdUserDashboardsToCleanUp.forEach { it.delete() }
                if (xdUserDashboardsToCleanUp.isNotEmpty()) {
                    XdUserDashboard.normalizeOrder(xdPrincipal, null)
                }

                // First part: dashboards the user already has links for, in stored ordinal order.
                // Each carries its link, so favorite and ordinal come from that link.
                val sortedDashboards = xdPrincipal.dashboards
                        .sortedBy(XdUserDashboard::ordinal)
                        .toSequence {
                            JetPassDashboard(it.reference, it.reference.wrapUserDashboard(it), container)
                        }

                val sharedDashboards = security.filter(XdDashboard.all())
                // Highest stored ordinal, found by a descending sort; it is 0 when the user has no
                // links.
                val maxSortedOrdinal = xdPrincipal.dashboards.sortedBy(XdUserDashboard::ordinal, false).firstOrNull()?.ordinal ?: 0
                // Second part: readable dashboards the user has no link for, sorted by name and
                // numbered after the first part. Example: with a highest ordinal of 3, dashboards
                // "A" and "B" get 4 and 5; with no links they get 1 and 2. These ordinals are not
                // stored, and isFavorite is null for them.
                val notSortedDashboards = sharedDashboards
                        .exclude(xdPrincipal.dashboards.mapDistinct(XdUserDashboard::reference))
                        .sortedBy(XdDashboard::name)
                        .asSequence()
                        .mapIndexed { index, xdDashboard ->
                            JetPassDashboard(xdDashboard, xdDashboard.wrapUserDashboard(maxSortedOrdinal + 1 + index), container)
                        }.asHubSequence()

                // Linked dashboards come first, then the unlinked ones.
                UnionSequence(sortedDashboards, notSortedDashboards)
            })
        }
    }

    override fun update(id: String, item: Dashboard?, createNewTransaction: Boolean) {
        // A null item throws before any transaction opens.
        item ?: throw DataAccessException("Can't update null item")
        container.daoTransaction(createNewTransaction) {
            // When name and data are both null, only per-user fields can change, and resolve gets
            // a positional true. Otherwise it is called with canUpdate = true, because the shared
            // fields will be edited.
            val xd = when {
                item.name == null && item.data == null -> resolve(id, true)
                else -> resolve(id, canUpdate = true)
            }

            updateEntity(xd, item)
        }
    }

    // Each non-null field of item is applied; a null field leaves the stored value unchanged.
    override fun updateEntity(xd: XdDashboard, item: Dashboard) {
        item.name?.let {
            // The name is written only when it is unset or different, so an equal value causes no
            // write.
            if (!xd.isDefined(XdDashboard::name) || it != xd.name) {
                xd.name = it
            }
        }
        item.data?.let {
            if (!xd.isDefined(XdDashboard::json) || it != xd.json) {
                xd.json = it
            }
        }
        item.isFavorite?.let {
            // Favorite is per user, so a non-user principal gets DataWriteException. getOrCreate
            // adds the link if it is missing, and favorite is then set explicitly.
            val xdUser = getXdPrincipal(hubPrincipalManager) as? XdBaseUser
                    ?: throw DataWriteException("Only user can mark dashboard as favorite")
            val userDashboard = XdUserDashboard.getOrCreate(xdUser, xd, it)
            userDashboard.favorite = it
        }

        item.ordinal?.let { ordinal ->
            val xdUser = getXdPrincipal(hubPrincipalManager) as? XdBaseUser
                    ?: throw DataWriteException("Only user can reorder dashboards")
            // Reordering only affects dashboards the user already has a link for; otherwise the
            // ordinal is ignored. normalizeOrder runs with the changed link, and only when the
            // value actually differs.
            xdUser.getUserDashboard(xd)?.let {
                if (it.ordinal != ordinal) {
                    it.ordinal = ordinal
                    XdUserDashboard.normalizeOrder(xdUser, it)
                }
            }
        }
    }

    // Returns this user's link to the dashboard, or null if there is none.
    private fun XdBaseUser.getUserDashboard(xd: XdDashboard): XdUserDashboard? {
        return this.dashboards.firstOrNull(XdUserDashboard::reference eq xd)
    }

    // Non-user principals get a UserInfo with no link, so favorite and ordinal come back null.
    override fun wrapEntity(xd: XdDashboard): JetPassDashboard {
        val xdUser = getXdPrincipal(hubPrincipalManager) as? XdBaseUser
        val userInfo = if (xdUser != null) {
            val xdUserDashboard = xdUser.getUserDashboard(xd)
            xd.wrapUserDashboard(xdUserDashboard)
        } else xd.wrapUserDashboard(null as XdUserDashboard?)
        return JetPassDashboard(xd, userInfo, container)
    }

    // UserInfo backed by a link, or by null. Properties are read each time they are accessed, not
    // copied now. access is the name of the user's access level from the security object.
    private fun XdDashboard.wrapUserDashboard(xdUserDashboard: XdUserDashboard?): JetPassDashboard.UserInfo {
        return object : JetPassDashboard.UserInfo {
            override val access: String
                get() = security.getUserAccessLevel(this@wrapUserDashboard).name
            override val isFavorite: Boolean?
                get() = xdUserDashboard?.favorite
            override val ordinal: Int?
                get() = xdUserDashboard?.ordinal
        }
    }

    // UserInfo for a dashboard the user has no link to: the given ordinal is fixed and favorite is
    // always null.
    private fun XdDashboard.wrapUserDashboard(dashboardOrdinal: Int?): JetPassDashboard.UserInfo {
        return object : JetPassDashboard.UserInfo {
            override val access: String
                get() = security.getUserAccessLevel(this@wrapUserDashboard).name
            override val isFavorite: Boolean?
                get() = null
            override val ordinal: Int?
                get() = dashboardOrdinal
        }
    }

    // Chooses the wrapper by principal type, and the first matching branch wins. Any other
    // principal type throws DataAccessException naming its entity type.
    fun wrapPermission(xd: XdDashboardPermission): DashboardPermission {
        return when (xd.principal) {
            is XdBaseUser -> JetPassUserDashboardPermission(xd, container)
            is XdBaseUserGroup -> JetPassUserGroupDashboardPermission(xd, container)
            is XdProjectTeam -> JetPassProjectTeamDashboardPermission(xd, container)
            else -> throw DataAccessException("Dashboard permission principals of type [${xd.principal.javaClass.entityType.entityType}] are not supported")
        }
    }

    // The dashboard is resolved with both flags true before the principal is looked up. A
    // permission that names no user, group or team throws, and unsupported permission types throw
    // from resolvePrincipal.
    override fun addPermission(dashboard: Dashboard, permission: DashboardPermission): DashboardPermission {
        return daoContainer.daoTransaction {
            val xdDashboard = resolve(dashboard, true, true)
            val principal = resolvePrincipal(permission)
            if (principal == null) {
                throw DataAccessException("Dashboard sharing target is required")
            }
            XdDashboardPermission.new(
                    xdDashboard,
                    principal,
                    permission.permission
            ).let(::wrapPermission)
        }
    }

    override fun removePermission(dashboard: Dashboard, permission: DashboardPermission) {
        daoContainer.daoTransaction {
            val xdDashboard = resolve(dashboard, true, true)
            // The permission's id is matched against the uuid of this dashboard's own permissions
            // only, so an id that belongs to another dashboard is reported as not found.
            xdDashboard.permissions
                    .firstOrNull(XdDashboardPermission::uuid eq permission.id)
                    ?.delete() ?: throw ItemNotFoundException(DashboardPermission::class.java.simpleName, permission.id)
        }
    }

    override fun updatePermission(dashboard: Dashboard, permission: DashboardPermission, patch: DashboardPermission) {
        daoContainer.daoTransaction {
            val xdDashboard = resolve(dashboard, true, true)
            // Uses the same lookup as removePermission. The level is written only when the patch
            // sets one and it is unset or different. The principal is replaced only when the patch
            // resolves to one, so a patch with no target keeps the current principal.
            xdDashboard.permissions
                    .firstOrNull(XdDashboardPermission::uuid eq permission.id)
                    ?.also { xdPermission ->
                        patch.permission?.let {
                            if (!xdPermission.isDefined(XdDashboardPermission::permission)
                                    || it != xdPermission.permission) {
                                xdPermission.permission = it
                            }
                        }
                        resolvePrincipal(patch)?.let {
                            xdPermission.principal = it
                        }
                    } ?: throw ItemNotFoundException(DashboardPermission::class.java.simpleName, permission.id)
        }
    }

    override fun deleteEntity(xd: XdDashboard, successor: XdDashboard?) {
        // Users linked to the dashboard are collected before the delete, since the query goes
        // through links that point at it. Each of them then has their order normalized.
        val affectedUsers = XdUserDashboard.query(XdUserDashboard::reference eq xd)
                .mapDistinct(XdUserDashboard::user)
                .toList()
        super.deleteEntity(xd, successor)
        affectedUsers.forEach { xdUser ->
            XdUserDashboard.normalizeOrder(xdUser, null)
        }
    }

    override fun getGuestDashboard(): Dashboard? {
        return container.daoTransaction {
            // Takes the first dashboard owned by the guest user, or null. A found dashboard must
            // pass checkReadable before it is wrapped.
            val dashboard = XdDashboard.query(XdDashboard::owner eq XdGuestUser.instance).firstOrNull()
            dashboard?.also { it.checkReadable(this@JetPassDashboardDAO) }?.wrap<Dashboard, XdDashboard>(container.jetPassDashboardDAO)
        }
    }

    // Maps a permission's target to its entity through the matching DAO, resolving with true. It
    // returns null when the permission names no target, and unknown permission subtypes throw.
    // User groups are resolved by id through the delegating group DAO.
    private fun resolvePrincipal(permission: DashboardPermission): XdAuthorityHolder? {
        return when (permission) {
            is UserDashboardPermission -> {
                permission.user?.let { container.jetPassUserDAO.resolve(it, true) }
            }
            is UserGroupDashboardPermission -> {
                permission.userGroup?.let { container.jetPassUserGroupDelegatingDAO.resolve(it.id, true) }
            }
            is ProjectTeamDashboardPermission -> {
                permission.projectTeam?.let { container.jetPassProjectTeamDAO.resolve(it, true) }
            }
            else -> {
                throw DataAccessException("Dashboard sharing of type [${permission.javaClass.simpleName}] is not supported")
            }
        }
    }
}
