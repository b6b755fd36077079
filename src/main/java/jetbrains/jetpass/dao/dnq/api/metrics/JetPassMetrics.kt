/*
 * Reports server metrics. The start time is read from the stored metrics entity inside a legacy
 * transaction. Database and memory figures come from the shared metrics factory. The processor
 * count is asked of the running JVM.
 */
package jetbrains.jetpass.dao.dnq.api.metrics

import jetbrains.jetpass.api.metrics.Database
import jetbrains.jetpass.api.metrics.Memory
import jetbrains.jetpass.api.metrics.Metrics
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdMetrics

class JetPassMetrics(xd: XdMetrics, container: JetPassDAOContainer) :
    JetPassUUIDItem<XdMetrics>(xd, container), Metrics {

    override val serverStartTime: Long
        get() = legacyTransactional { xd.serverStartTime }

    override val database: Database
        get() = metricsFactory.databaseMetrics

    override val memory: Memory
        get() = metricsFactory.memoryMetrics

    /**
     * This is computed again on each read rather than stored, so it tracks what the JVM reports at
     * that moment.
     */
    override val availableProcessors: Int
        get() = Runtime.getRuntime().availableProcessors()
}
