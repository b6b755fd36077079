/*
 * Exposes the connection and read timeouts of a stored external auth module through
 * ExternalAuthModule, on top of the user-creation module base. Each getter wraps its entity read
 * in legacyTransactional.
 */
package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassUserCreationAuthModule
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule

abstract class JetPassExternalAuthModule<XD : XdExternalAuthModule>(xdModule: XD, container: JetPassDAOContainer) : JetPassUserCreationAuthModule<XD>(xdModule, container), ExternalAuthModule{

    override val connectionTimeout: Int
        get() = legacyTransactional { xd.connectionTimeout }

    override val readTimeout: Int
        get() = legacyTransactional { xd.readTimeout }
}
