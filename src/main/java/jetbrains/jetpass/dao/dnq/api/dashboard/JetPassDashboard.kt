/*
 * Wraps an XdDashboard as the API Dashboard type. Each getter reads the entity inside
 * legacyTransactional when it is called. Name, owner, data and permissions come from the shared
 * dashboard entity, with permissions wrapped by the container's dashboard DAO. Access, favorite
 * and ordinal belong to the current user and come from the UserInfo the DAO passes in, so one
 * dashboard can look different per user.
 */
package jetbrains.jetpass.dao.dnq.api.dashboard

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.api.dashboard.DashboardPermission
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard

class JetPassDashboard(xd: XdDashboard, private val userInfo: UserInfo, container: JetPassDAOContainer) : JetPassUUIDItem<XdDashboard>(xd, container), Dashboard {
    override fun getName(): String = legacyTransactional {
        xd.name
    }

    fun getOwner(): User = legacyTransactional {
        xd.owner.wrap(container.jetPassUserDAO)
    }

    override fun getData(): String = legacyTransactional {
        xd.json
    }

    override fun getPermissions(): Sequence<DashboardPermission> = legacyTransactional {
        xd.permissions.toSequence { container.jetPassDashboardDAO.wrapPermission(it) }
    }

    fun getAccess(): String = legacyTransactional {
        userInfo.access
    }

    override fun isFavorite(): Boolean? = legacyTransactional {
        userInfo.isFavorite
    }

    override fun getOrdinal(): Int? = legacyTransactional {
        userInfo.ordinal
    }

    /**
     * Per-user view of a dashboard supplied by the DAO; favorite and ordinal are null when the
     * user has no stored link to the dashboard.
     */
    interface UserInfo {
        val access: String
        val isFavorite: Boolean?
        val ordinal: Int?
    }
}
