package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import java.lang.management.ManagementFactory

/**
 * The server's run-time figures; one instance, which every id resolves to.
 */
class XdMetrics(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDSingletonEntityType<XdMetrics>()

    /** When this server process started, in epoch milliseconds. */
    val serverStartTime: Long get() = ManagementFactory.getRuntimeMXBean().startTime
}
