/*
 * Adapts an XdPublicSettings entity to the PublicSettings interface, reading each stored field
 * inside legacyTransactional on every access. Two extra properties do not touch the entity:
 * systemMessage reports the host license state, and installationType is taken from jetPass.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.toDataURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.ring.license.InvalidLicenseException
import jetbrains.jetpass.dao.dnq.api.licenseCache
import jetbrains.jetpass.dao.dnq.api.jetPass

class JetPassPublicSettings(settings: XdPublicSettings, container: JetPassDAOContainer) : JetPassSettings<XdPublicSettings>(settings, container), PublicSettings {
    override val locale: Locale
        get() = legacyTransactional {
            xd.locale
        }

    override val companyLogo: String?
        get() {
            return legacyTransactional {
                // A stored logo is returned as a data URI string, and a missing logo gives null.
                xd.companyLogo?.let { toDataURI(it) }
            }
        }

    override val isHubMottoHidden: Boolean
        get() = legacyTransactional {
            xd.hubMottoHidden
        }

    override val loginMessage: String?
        get() = legacyTransactional {
            xd.loginMessage
        }

    override val endUserAgreement: JetPassEndUserAgreement
        get() {
            return legacyTransactional {
                // A new JetPassEndUserAgreement wrapper is built on every read.
                JetPassEndUserAgreement(xd.endUserAgreement)
            }
        }

    val systemMessage: String?
        get() = try {
            licenseCache.hostLicenseChecker.checkBasicValidity()
            null
        } catch (ex: InvalidLicenseException) {
            ex.message
        }

    val installationType: String?
        get() = jetPass.hubInstallationType

    override val isEmailVerificationRequired: Boolean
        get() = legacyTransactional {
            xd.emailVerificationRequired
        }
}
