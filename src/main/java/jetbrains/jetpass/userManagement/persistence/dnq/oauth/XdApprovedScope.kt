/*
 * Records one user's grant: the client service and the services it may use on that user's behalf.
 * The user link is the parent side of the user's approvedScopes.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent

/** Access to the services [scopes] that the user granted to the [client] service. */
class XdApprovedScope(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdApprovedScope>()

    var user: XdBaseUser by xdParent(XdBaseUser::approvedScopes)

    var client by xdLink0_1(XdService)

    /**
     * Several granted services can share one grant.
     */
    val scopes by xdLink0_N(XdService)
}
