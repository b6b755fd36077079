/*
 * Wraps the Jabber settings entity as JabberSettings; every getter reads its field from the entity
 * in its own legacyTransactional block instead of caching it.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings

class JetPassJabberSettings(xd: XdJabberSettings, container: JetPassDAOContainer) : JetPassSettings<XdJabberSettings>(xd, container), JabberSettings {
    override val isEnabled: Boolean get() = legacyTransactional { xd.enabled }
    override val host: String? get() = legacyTransactional { xd.host }
    /**
     * Passed through as stored, with no range check here.
     */
    override val port: Int get() = legacyTransactional { xd.port }
    override val serviceName: String? get() = legacyTransactional { xd.serviceName }
    override val isSASLEnabled: Boolean get() = legacyTransactional { xd.saslEnabled }
    override val login: String? get() = legacyTransactional { xd.login }
    /**
     * Returned as stored on the entity; it is not transformed here.
     */
    override val password: String? get() = legacyTransactional { xd.password }
}
