/*
 * Read-only data access for the one metrics entity, guarded by low-level access security. Any id
 * resolves to the single instance, which is then wrapped as a metrics API object. Diagnostics
 * dumps are queued inside a DAO transaction, after a readability check on that instance.
 */
package jetbrains.jetpass.dao.dnq.api.metrics

import jetbrains.jetpass.api.metrics.Metrics
import jetbrains.jetpass.dao.api.metrics.MetricsDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassReadOnlyDAO
import jetbrains.jetpass.dao.dnq.api.checkReadable
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.security.JetPassLowLevelAccessSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.userManagement.diagnostics.DiagnosticsDumpUserJob
import jetbrains.jetpass.userManagement.persistence.dnq.XdMetrics

class JetPassMetricsDAO(container: JetPassDAOContainer) :
    JetPassReadOnlyDAO<Metrics, XdMetrics>(container), MetricsDAO {

    override val entityType = XdMetrics

    override val apiType = Metrics::class.java

    /**
     * The same security instance is given to the query executor below, so query results follow
     * these rules too.
     */
    override val security = JetPassLowLevelAccessSecurity<XdMetrics>()

    override val queryExecutor: QueryExecutor<XdMetrics> = QueryExecutor(XdMetrics, security)

    // There is a single metrics entity, so any id resolves to it
    override fun resolveOrNull(id: String): XdMetrics = XdMetrics.getInstance()

    override fun wrapEntity(xd: XdMetrics): JetPassMetrics = JetPassMetrics(xd, container)

    override fun dumpDiagnostics() = container.daoTransaction {
        // Because the check runs first, the dump job is queued only if the check returns normally.
        checkReadable(XdMetrics.getInstance(), this@JetPassMetricsDAO)
        DiagnosticsDumpUserJob.queue()
    }
}
