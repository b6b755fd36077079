/*
 * Builds a query for services whose user URI pattern equals the given string exactly.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

object ServiceByUserUriPattern : (String) -> XdQuery<XdService> by { XdService.all().query(XdService::userUriPattern eq it) }
