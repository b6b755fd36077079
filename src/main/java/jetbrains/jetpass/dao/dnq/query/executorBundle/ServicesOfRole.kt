/*
 * Maps a role to services by taking its project roles from getProjectRolesOfRole and passing them
 * to toRelatedServices.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.query.XdQuery

internal object ServicesOfRole : (XdRole) -> XdQuery<XdService> by { role: XdRole -> role.getProjectRolesOfRole().toRelatedServices() }
