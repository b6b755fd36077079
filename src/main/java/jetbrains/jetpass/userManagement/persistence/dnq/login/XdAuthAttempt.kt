package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.OnDelete
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdTextProp

/**
 * A successful authentication waiting to be tied to a user: the module, the details the module
 * gave (as JSON, or already stored) and a similar existing user, if one was found.
 */
class XdAuthAttempt(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAuthAttempt>()

    var authSettings by xdLink1(XdAuthModule, onTargetDelete = OnDelete.CASCADE)

    var externalUserDetailsJson by xdTextProp()

    var persistedUserDetails by xdLink0_1(XdBaseUserDetails)

    var similarUser by xdLink0_1(XdBaseUser)
}
