/*
 * Exposes the stored client-certificate header of an XdClientCertAuthSettings entity through the
 * ClientCertAuthSettings interface, reading it inside legacyTransactional on every access.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.ClientCertAuthSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdClientCertAuthSettings

class JetPassClientCertAuthSettings(xd: XdClientCertAuthSettings, container: JetPassDAOContainer) : JetPassSettings<XdClientCertAuthSettings>(xd, container), ClientCertAuthSettings {
    override val certificateHeader: String
        get() = legacyTransactional { xd.certificateHeader }
}
