package jetbrains.jetpass.dao.api.metrics;

import jetbrains.jetpass.api.metrics.Metrics;
import jetbrains.jetpass.dao.api.DAO;

public interface MetricsDAO extends DAO<Metrics> {
    /** Queues a dump of diagnostic data of the server. */
    void dumpDiagnostics();
}
