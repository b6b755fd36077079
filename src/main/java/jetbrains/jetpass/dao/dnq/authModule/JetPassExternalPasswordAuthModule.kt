/*
 * Presents a stored external password module's settings through ExternalPasswordAuthModule,
 * reading each one within legacyTransactional. ExternalPasswordAuthModuleProvider writes these
 * same fields.
 */
package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule

abstract class JetPassExternalPasswordAuthModule<XD : XdExternalPasswordAuthModule>(xdModule: XD, container: JetPassDAOContainer) : JetPassExternalAuthModule<XD>(xdModule, container), ExternalPasswordAuthModule{

    override val isAllowedToSavePassword: Boolean
        get() = legacyTransactional { xd.savePassword }

    /**
     * The entity holds only a key reference, and its uuid is looked up in the container's key
     * store DAO. With no key, a null uuid is passed to that lookup.
     */
    override val keyStore: KeyStore?
        get() = legacyTransactional { container.keyStoreDAO.get(xd.key?.uuid) }

    override val changePasswordUri: String?
        get() = legacyTransactional { xd.changePasswordUri }
}
