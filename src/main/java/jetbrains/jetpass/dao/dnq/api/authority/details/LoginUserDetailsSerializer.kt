package jetbrains.jetpass.dao.dnq.api.authority.details

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import org.springframework.stereotype.Component

/**
 * Stores the details any module reports as login credentials of the module: the account's email,
 * kept apart from the profile's one. Kinds with serializers of their own override it.
 */
@Component
internal class LoginUserDetailsSerializer : UserDetailsSerializer<UserDetails, XdLoginUserDetails> {
    private val container by bean<JetPassDAOContainer>()

    override val entityType = XdLoginUserDetails

    override val apiType = UserDetails::class

    override fun createEntity(item: UserDetails, setting: XdAuthModule?): XdLoginUserDetails {
        val module = setting ?: throw EmptyFieldException(UserDetails::class.java.simpleName, "authModuleName")
        return XdLoginUserDetails.new { authSetting = module }
    }

    /**
     * A changed address replaces the stored contact; the verified flag is taken as given.
     */
    override fun updateEntity(xd: XdLoginUserDetails, item: UserDetails) {
        item.email?.let { email ->
            val contact = xd.email?.takeIf { it.email == email.email } ?: XdEmailContact.new { this.email = email.email }.also { xd.email = it }
            email.isVerified?.let { contact.verified = it }
        }
    }

    override fun wrapEntity(xd: XdLoginUserDetails): UserDetails = JetPassUserDetails(xd, container)

    /**
     * Details are known again by their id.
     */
    override fun resolveUserDetails(item: UserDetails): UserDetails? =
        XdLoginUserDetails.resolve(item.id)?.let { wrapEntity(it) }
}
