/*
 * Supplies the hooks the external-password provider base needs for HTTP modules: creating and
 * wrapping the entity, and taking the login and the name for a new user from the external user
 * details.
 */
package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.ExternalUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdHttpPasswordAuthModule
import org.springframework.stereotype.Component

/**
 * The provider of modules that ask a sign-in server over HTTP ([XdHttpPasswordAuthModule]).
 */
@Component
class HttpPasswordAuthModuleProvider : ExternalPasswordAuthModuleProvider<ExternalPasswordAuthModule, XdHttpPasswordAuthModule, ExternalUserDetails>() {

    /**
     * Returns a fresh entity; the item is not read here.
     */
    override fun createEntity(item: ExternalPasswordAuthModule): XdHttpPasswordAuthModule = XdHttpPasswordAuthModule.new()

    /**
     * An anonymous subclass of JetPassExternalPasswordAuthModule, with a new wrapper made on each
     * call.
     */
    override fun wrapEntity(xd: XdHttpPasswordAuthModule): ExternalPasswordAuthModule =
            object : JetPassExternalPasswordAuthModule<XdHttpPasswordAuthModule>(xd, container) {}

    override fun getNewUserLogin(detail: ExternalUserDetails): String = detail.login

    override fun setupNewUser(user: XdUser, detail: ExternalUserDetails) {
        // A null name leaves the user's current name untouched.
        detail.name?.let { user.name = it }
    }
}
