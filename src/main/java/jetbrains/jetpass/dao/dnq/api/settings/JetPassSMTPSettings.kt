/*
 * Wraps the SMTP settings entity as SMTPSettings; each getter reads its field through
 * legacyTransactional on every access, and the key store reference is wrapped by the container's
 * key store DAO.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings

class JetPassSMTPSettings(xd: XdSMTPSettings, container: JetPassDAOContainer) : JetPassSettings<XdSMTPSettings>(xd, container), SMTPSettings {
    override val isEnabled: Boolean get() = legacyTransactional { xd.enabled }
    override val host: String? get() = legacyTransactional { xd.host }
    override val port: Int get() = legacyTransactional { xd.port }
    override val protocol: String? get() = legacyTransactional { xd.protocol }
    override val from: String? get() = legacyTransactional { xd.from }
    override val login: String? get() = legacyTransactional { xd.login }
    override val password: String? get() = legacyTransactional { xd.password }
    /**
     * An entity with no key store gives null; otherwise the key store entity is wrapped inside the
     * same block.
     */
    override val keyStore: KeyStore? get() = legacyTransactional { xd.sslKeyStore?.let { container.jetPassKeyStoreDAO.wrapEntity(it) } }
}
