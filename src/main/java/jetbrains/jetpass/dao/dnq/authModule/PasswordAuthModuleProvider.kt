package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.ResolveResult
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.module.BaseAuthModuleProvider
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassBaseAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdPasswordAuthModule
import org.springframework.stereotype.Component

/**
 * The provider of the server's own password module. Declared for any [AuthModule], it serves the
 * items no more specific provider takes.
 */
@Component
class PasswordAuthModuleProvider : BaseAuthModuleProvider<AuthModule, XdPasswordAuthModule>() {

    override fun createEntity(item: AuthModule): XdPasswordAuthModule = XdPasswordAuthModule.new()

    override fun wrapEntity(xd: XdPasswordAuthModule): AuthModule = JetPassBaseAuthModule(xd, container)

    /** The module authenticates stored details only: they are found again by their id. */
    override fun tryResolve(dao: JetPassUserDetailsDAO, authSettings: XdPasswordAuthModule, details: UserDetails, data: LoginContext): ResolveResult =
            XdBaseUserDetails.resolve(details.id)?.let {
                it.access(data)
                ResolveResult.UserDetails(it.entity)
            } ?: ResolveResult.Empty
}
