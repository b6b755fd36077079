package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.OnDelete
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

/**
 * A dashboard: a named widget layout ([json]) owned by a user and shared through [permissions].
 */
class XdDashboard(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdDashboard>() {
        /** A new dashboard of [owner]; without [json] it starts empty ("{}"), a null name is left unset. */
        fun new(name: String?, owner: XdBaseUser, json: String?): XdDashboard = new {
            name?.let { this.name = it }
            this.owner = owner
            this.json = json ?: "{}"
        }
    }

    var name by xdRequiredStringProp()
    var json by xdRequiredStringProp()
    var owner: XdBaseUser by xdLink1(XdBaseUser, onTargetDelete = OnDelete.CASCADE)
    val permissions: XdMutableQuery<XdDashboardPermission> by xdChildren0_N(XdDashboardPermission::reference)
}
