/*
 * Queries every service whose trusted flag is true, building a new query on each call.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

internal object TrustedServices : () -> XdQuery<XdService> by { XdService.all().query(XdService::trusted eq true) }
