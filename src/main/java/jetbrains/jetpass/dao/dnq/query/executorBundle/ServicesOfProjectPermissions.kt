/*
 * Finds services for a project and a permission list: getAllRolesByProject takes the list's roles
 * for that project, and toRelatedServices turns them into services.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.query.XdQuery

internal object ServicesOfProjectPermissions : (XdProject, List<XdPermission>) -> XdQuery<XdService> by { project: XdProject, permission: List<XdPermission> -> permission.getAllRolesByProject(project).toRelatedServices() }
