/*
 * Finds services for a list of permissions by taking the project roles that
 * getProjectRolesOfPermissions returns for the list and turning them into services with
 * toRelatedServices.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.query.XdQuery

internal object ServicesOfPermissions : (List<XdPermission>) -> XdQuery<XdService> by { permissions: List<XdPermission> -> permissions.getProjectRolesOfPermissions().toRelatedServices() }
