/*
 * Adapts an XdInternalSettings entity to the InternalSettings interface. Each getter reads one
 * value inside a transaction block on every access, so this object keeps no copy of its own.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.InternalSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings

class JetPassInternalSettings(settings: XdInternalSettings, container: JetPassDAOContainer, private val logFileService: LogFileService) : JetPassSettings<XdInternalSettings>(settings, container), InternalSettings {

    override val sessionInterval: Int
        get() = transaction {
            xd.sessionInterval
        }

    override val rememberMeInterval: Int
        get() = transaction {
            xd.rememberMeInterval
        }

    override val isHashAnonymization: Boolean
        get() = transaction {
            xd.hashAnonymization
        }

    override val captchaPublicKey: String?
        get() = transaction {
            xd.captchaPublicKey
        }

    /**
     * The interface's private key is read from the entity's captchaSecretKey field.
     */
    override val captchaPrivateKey: String?
        get() = transaction {
            xd.captchaSecretKey
        }

    /**
     * Debug categories come from the injected LogFileService, not from the settings entity.
     */
    override val debugCategories: Iterable<String>
        get() = transaction {
            logFileService.debugCategories
        }
}
