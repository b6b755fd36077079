/*
 * Builds a query of every service whose resources link includes the given resource.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query

/**
 * The XdQuery is returned without being run, and a resource held by no service gives an empty
 * query.
 */
internal object ServicesContainingResource : (XdResource) -> XdQuery<XdService> by { it: XdResource ->
    XdService.all().query(XdService::resources contains it)
    }
