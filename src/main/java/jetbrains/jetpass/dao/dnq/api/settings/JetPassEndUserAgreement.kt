/*
 * Copies an end-user agreement entity's fields into plain values, so the object can still be read
 * after its transaction ends.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.EndUserAgreement
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement

/**
 * Read once at construction, which happens inside a transaction.
 */
class JetPassEndUserAgreement(xd: XdEndUserAgreement) : EndUserAgreement {
    /**
     * Later changes to the entity do not show here; a new instance must be built to see them.
     */
    override val isEnabled: Boolean = xd.enabled
    override val isRequiredForREST: Boolean = xd.requiredForREST
    override val text: String? = xd.text
    override val majorVersion: Int = xd.majorVersion
    override val minorVersion: Int = xd.minorVersion
}
