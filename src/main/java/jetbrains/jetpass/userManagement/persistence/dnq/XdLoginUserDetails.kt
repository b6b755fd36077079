package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdStringProp

/** Credentials with a login name of their own (the server's built-in accounts). */
open class XdLoginUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdLoginUserDetails>()

    var login by xdStringProp()
}
