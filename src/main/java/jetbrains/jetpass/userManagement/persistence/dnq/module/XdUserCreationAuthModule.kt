package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdBooleanProp

/** A module whose logins may create users that do not exist yet. */
abstract class XdUserCreationAuthModule(entity: Entity) : XdAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUserCreationAuthModule>()

    /** A login of an unknown user creates the user. */
    var createNewUsers by xdBooleanProp()
}
