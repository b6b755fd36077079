package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.ResolveResult
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

/**
 * Stores and reads one kind of auth module, and finds the user behind details the module
 * authenticated. Providers are Spring beans; AuthModuleProviderManager picks one by the types
 * given as [I] and [XdModule].
 */
interface AuthModuleProvider<I : AuthModule, XdModule : XdAuthModule> {
    fun createEntity(item: I): XdModule

    fun updateEntity(xd: XdModule, item: I)

    fun wrapEntity(xd: XdModule): I

    fun updateAutoJoinGroup(xd: XdModule, userGroup: UserGroup?, add: Boolean)

    /**
     * The stored details matching [details], or an existing user they belong to, or nothing.
     */
    fun tryResolve(dao: JetPassUserDetailsDAO, authSettings: XdModule, details: UserDetails, data: LoginContext): ResolveResult
}
