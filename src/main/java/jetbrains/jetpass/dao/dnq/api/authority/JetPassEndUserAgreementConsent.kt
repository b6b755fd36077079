package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.EndUserAgreementConsent
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreementConsent

/**
 * The accepted version is read once at construction, so the wrapper keeps the version that was
 * accepted when it was made.
 */
class JetPassEndUserAgreementConsent(xd: XdEndUserAgreementConsent) : EndUserAgreementConsent {
    override val majorVersion: Int = xd.majorVersion

    override val minorVersion: Int = xd.minorVersion
}
