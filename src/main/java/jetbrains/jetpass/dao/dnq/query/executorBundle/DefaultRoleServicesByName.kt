/*
 * Finds the services of default roles whose name equals the given string, listing each service
 * once.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

/**
 * mapDistinct drops repeats when several matching roles share one service.
 */
internal object DefaultRoleServicesByName : (String) -> XdQuery<XdService> by { it: String -> XdDefaultRole.all().query(XdDefaultRole::name eq it).mapDistinct(XdDefaultRole::service) }
