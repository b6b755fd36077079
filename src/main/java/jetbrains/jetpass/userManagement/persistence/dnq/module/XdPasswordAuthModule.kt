package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

private val api by bean<API>()
private val principalManager by bean<HubPrincipalManager>()

/**
 * The server's own module: logins and passwords kept by the server as [XdPasswordUserDetails]
 * of this module. It asks no other server. Stored details are read as the root, whoever asks.
 */
class XdPasswordAuthModule(entity: Entity) : XdAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdPasswordAuthModule>()

    override val credentialsType: Class<out Credentials> get() = UsernamePasswordCredentials::class.java

    /** The stored details of this module with the login, when the password matches them. */
    override fun authenticate(credentials: Credentials): UserDetails? {
        val login = (credentials as UsernamePasswordCredentials).username
        return XdPasswordUserDetails.query((XdLoginUserDetails::login eq login) and (XdBaseUserDetails::authSetting eq this)).firstOrNull()
                ?.takeIf { it.checkPassword(credentials.password) }
                ?.let { principalManager.runAsRoot { api.userDetailsDAO.get(it.uuid) } }
    }

    /** The module's details are stored already: [json] is the id of the stored details. */
    override fun deserialize(json: String?): UserDetails? = json?.let { principalManager.runAsRoot { api.userDetailsDAO.get(it) } }
}
