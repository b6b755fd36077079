package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

/**
 * A way to authenticate users (the server's own logins, a directory, an OAuth 2 provider, ...).
 * Logins try the enabled modules in [ordinal] order.
 */
abstract class XdAuthModule(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAuthModule>() {
        /** All modules in the order logins try them. */
        val sorted: List<XdAuthModule> get() = all().toList().sortedBy { it.ordinal }
    }

    var name by xdRequiredStringProp()

    var ordinal by xdIntProp()

    var disabled by xdBooleanProp()

    /** Users created through this module join these groups. */
    val autoJoinGroups by xdLink0_N(XdUserGroup)

    override val presentation: String get() = name

    /** The kind of module: its stored type name. */
    open val type: String get() = entity.type

    /** The address of the server the module asks; null for modules that ask none. */
    open val url: String? get() = null

    /** The number of user credentials kept for this module. */
    val accountsSize: Int get() = XdBaseUserDetails.all().query(XdBaseUserDetails::authSetting eq this).size()

    /** The kind of credentials the module checks. */
    abstract val credentialsType: Class<out Credentials>

    /** An enabled module handles credentials of its [credentialsType]. */
    open fun isApplicable(credentials: Credentials): Boolean = !disabled && credentialsType.isInstance(credentials)

    /**
     * Checks [credentials]: the user's details as the module knows them (not yet stored) on
     * success, null when the credentials are wrong. Other refusals throw
     * `AuthenticationException`.
     */
    abstract fun authenticate(credentials: Credentials): UserDetails?

    /** The details [json] holds (as the module writes them into an auth attempt), or null. */
    abstract fun deserialize(json: String?): UserDetails?
}
