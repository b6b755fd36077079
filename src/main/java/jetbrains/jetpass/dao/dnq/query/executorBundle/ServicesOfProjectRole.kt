/*
 * Finds services for a project-role pair by intersecting the project's roles, fetched with
 * role.global as the flag, with the role's own project roles.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.intersect

/**
 * An empty intersection yields no services.
 */
internal object ServicesOfProjectRole : (XdProject, XdRole) -> XdQuery<XdService> by { project: XdProject, role: XdRole -> project.getProjectRolesOfProjectOrGlobalProject(role.global).intersect(role.getProjectRolesOfRole())
        .toRelatedServices() }
