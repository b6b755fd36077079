/*
 * Builds the same query as TrustedServices, all services with trusted equal to true, built again
 * on each call.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

internal object TrustedServicesSecond : () -> XdQuery<XdService> by { XdService.all().query(XdService::trusted eq true) }
