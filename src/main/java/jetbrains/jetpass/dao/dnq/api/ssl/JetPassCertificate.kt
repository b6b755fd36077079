/*
 * Wraps a certificate entity as Certificate; its name is read from the entity inside
 * legacyTransactional on each access and is not held in the wrapper.
 */
package jetbrains.jetpass.dao.dnq.api.ssl

import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate

class JetPassCertificate(xd: XdCertificate, container: JetPassDAOContainer) : JetPassUUIDItem<XdCertificate>(xd, container), Certificate {
    val name: String? get() = legacyTransactional { xd.name }
}
