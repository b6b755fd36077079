package jetbrains.jetpass.userManagement.persistence

import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.asSequence

/**
 * Gives the role back the permissions that [service] (every service when null) defines for it:
 * the role's permissions of that service are replaced by those of the service's default role with
 * the same key. A service that defines no such default role leaves the role as it is.
 */
fun XdRole.resetPermissions(service: XdService? = null) {
    val services = service?.let { listOf(it) } ?: XdService.all().asSequence().toList()
    for (s in services) {
        val defaultRoles = s.defaultRoles.asSequence().filter { it.key == key }.toList()
        if (defaultRoles.isEmpty()) continue
        val defaults = defaultRoles.flatMap { it.permissions.asSequence() }
        permissions.asSequence().filter { it.service == s }.toList().forEach { permissions.remove(it) }
        defaults.forEach { permissions.add(it) }
    }
}
