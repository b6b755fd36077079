package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

/** A module that checks a login and password with a remote server. */
abstract class XdExternalPasswordAuthModule(entity: Entity) : XdExternalAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdExternalPasswordAuthModule>()

    /** The password is also kept (hashed) by this server. */
    var savePassword by xdBooleanProp()

    /** Where users change their password on the remote server. */
    var changePasswordUri by xdStringProp()

    /** The client key store for TLS connections to the server. */
    var key by xdLink0_1(XdKeyStore)
}
