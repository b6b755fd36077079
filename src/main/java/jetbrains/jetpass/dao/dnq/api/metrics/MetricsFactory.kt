/*
 * Supplies the memory and database metrics objects that server metrics report.
 */
package jetbrains.jetpass.dao.dnq.api.metrics

import jetbrains.jetpass.api.metrics.Database
import jetbrains.jetpass.api.metrics.Memory

interface MetricsFactory {
    val memoryMetrics: Memory
    val databaseMetrics: Database
}
