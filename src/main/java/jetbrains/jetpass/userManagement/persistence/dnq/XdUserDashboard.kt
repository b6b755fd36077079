package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.OnDelete
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1

/** A user's link to a dashboard: its place ([ordinal]) in the user's list and the favourite mark. */
class XdUserDashboard(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserDashboard>() {
        /** The user's link to [dashboard], made at the end of the user's list when missing. */
        fun getOrCreate(user: XdBaseUser, dashboard: XdDashboard, favorite: Boolean): XdUserDashboard =
                user.dashboards.firstOrNull(XdUserDashboard::reference eq dashboard) ?: new {
                    this.user = user
                    reference = dashboard
                    this.favorite = favorite
                    ordinal = (user.dashboards.asSequence().filter { it != this }.maxOfOrNull { it.ordinal } ?: -1) + 1
                }

        /**
         * Numbers the user's links 0, 1, 2, ... in their order; [changed] keeps its new place
         * and the others move around it.
         */
        fun normalizeOrder(user: XdBaseUser, changed: XdUserDashboard?) {
            val others = user.dashboards.toList().filter { it != changed }.sortedBy { it.ordinal }.toMutableList()
            if (changed != null) others.add(changed.ordinal.coerceIn(0, others.size), changed)
            others.forEachIndexed { index, link -> if (link.ordinal != index) link.ordinal = index }
        }
    }

    var user: XdBaseUser by xdLink1(XdBaseUser::dashboards, onTargetDelete = OnDelete.CASCADE)

    /** Deleting the dashboard deletes the links to it. */
    var reference: XdDashboard by xdLink1(XdDashboard, onTargetDelete = OnDelete.CASCADE)

    var ordinal by xdIntProp()

    var favorite by xdBooleanProp()
}
