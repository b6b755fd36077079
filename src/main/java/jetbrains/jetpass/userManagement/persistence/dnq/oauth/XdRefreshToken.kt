package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent

/** A token the [client] service keeps to get new access tokens of the user for [scopes]. */
class XdRefreshToken(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRefreshToken>()

    var user: XdUser by xdParent(XdUser::refreshTokens)

    var client by xdLink0_1(XdService)

    val scopes by xdLink0_N(XdService)

    var creationTime by xdDateTimeProp()
}
