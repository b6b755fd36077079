package jetbrains.jetpass.api.authority.module

import jetbrains.jetpass.api.NamedItem
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.sequence.Sequence

/**
 * A way to authenticate users (password, external server, ...).
 */
interface AuthModule : NamedItem {
    /** The position of the module among all modules. */
    val ordinal: Int?

    /** How many user accounts the module holds. */
    val accountsSize: Int

    val isDisabled: Boolean?

    /** Groups that users created through this module join. */
    val autoJoinGroups: Sequence<UserGroup>?
}

/**
 * A module that may create a user on the first login of someone unknown.
 */
interface UserCreationAuthModule : AuthModule {
    val isAllowedCreateNewUsers: Boolean?
}

/**
 * What a user presents to log in, and where the login comes from.
 */
abstract class Credentials(val context: LoginContext)

/**
 * Where a login comes from.
 */
interface LoginContext {
    /** The service the user logs in to, if known. */
    val clientServiceId: String?

    /**
     * A login context as given: the address and user agent of the client, and the service.
     */
    open class Basic(val remoteAddress: String?, val userAgent: String?, override val clientServiceId: String?) : LoginContext {
        override fun toString() = "LoginContext(remoteAddress=$remoteAddress, userAgent=$userAgent, clientServiceId=$clientServiceId)"
    }
}
