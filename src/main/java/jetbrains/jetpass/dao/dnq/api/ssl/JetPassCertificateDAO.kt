/*
 * Read-only DAO for certificates: it resolves entities by id, wraps them as JetPassCertificate,
 * and runs filter queries through a QueryExecutor that uses the DAO's low-level access security.
 */
package jetbrains.jetpass.dao.dnq.api.ssl

import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.dao.api.ssl.CertificateDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassReadOnlyDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassLowLevelAccessSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate

/**
 * Only administrators of the server's low-level settings may read them.
 */
class JetPassCertificateDAO(container: JetPassDAOContainer) : JetPassReadOnlyDAO<Certificate, XdCertificate>(container), CertificateDAO {
    override val entityType = XdCertificate

    override val apiType: Class<Certificate> = Certificate::class.java

    override val security = JetPassLowLevelAccessSecurity<XdCertificate>()

    /**
     * Built from entityType and security, so both must be declared above it; initializers run in
     * declaration order, and declared earlier it would receive them unset.
     */
    override val queryExecutor: QueryExecutor<XdCertificate> = QueryExecutor(entityType, security)

    override fun resolveOrNull(id: String): XdCertificate? = entityType.resolve(id)

    /**
     * Builds a new wrapper on each call.
     */
    override fun wrapEntity(xd: XdCertificate) = JetPassCertificate(xd, container)
}
