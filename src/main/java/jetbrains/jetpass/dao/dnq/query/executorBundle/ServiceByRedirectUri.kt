package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.queryOf

/**
 * Compares the argument for exact equality with each service's redirectURIs, reading every
 * service.
 */
object ServiceByRedirectUri : (String) -> XdQuery<XdService> by {
    // filtered in memory, then wrapped back into a query
    XdService.queryOf(*(XdService.all().asSequence().filter { service -> service.redirectURIs.contains(it) }.toList().toTypedArray()))
}
