/*
 * Finds services linked to a project by calling getProjectRolesOfProjectOrGlobalProject(false) on
 * it and mapping the roles through toRelatedServices.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.query.XdQuery

internal object ServicesOfProject : (XdProject) -> XdQuery<XdService> by { project: XdProject -> project.getProjectRolesOfProjectOrGlobalProject(false).toRelatedServices() }
