/*
 * Decides whether the current principal may create, read, update or delete a project role binding,
 * and narrows queries of such bindings to the visible ones. Reading and filtering both combine
 * project visibility from JetPassProjectSecurity with role visibility from JetPassRoleSecurity.
 * Updates are always refused, while create and delete are checked against the binding's project
 * alone.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

import kotlin.sequences.asIterable

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.union

class JetPassProjectRoleSecurity : Security<XdProjectRole> {
    val createPermissionKey = BuiltinPermission.createProjectRolePermissionKey
    val deletePermissionKey = BuiltinPermission.deleteProjectRolePermissionKey
    val projectSecurity = JetPassProjectSecurity()
    val roleSecurity = JetPassRoleSecurity()

    fun canCreate(xdProject: XdProject?): Boolean = hasPermission(createPermissionKey, xdProject)

    /**
     * Because && binds tighter than ||, a binding is readable when its role is readable and either
     * its project is readable or it sits in the global project while the principal holds project
     * read in some project.
     */
    override fun canRead(xd: XdProjectRole?): Boolean = (projectSecurity.canRead(xd?.project)  || xd?.project == XdGlobalProject.instance && hasPermissionInSomeProject(BuiltinPermission.readProjectPermissionKey)) &&
        roleSecurity.canRead(xd?.role)

    /**
     * Every update is refused, whatever the binding.
     */
    override fun canUpdate(xd: XdProjectRole?) = false

    override fun canDelete(xd: XdProjectRole?): Boolean = hasPermission(deletePermissionKey, xd?.project)

    override fun filter(unsecured: XdQuery<out XdProjectRole>): XdQuery<XdProjectRole> {
        // The global project is visible only if at least one project is readable
        val securedProjects = run {
            val securedProjects = projectSecurity.filter(XdProject.all())
            // The global project joins the set only when at least one project passed the filter;
            // otherwise the set is empty and no binding survives.
            if(securedProjects.isNotEmpty) securedProjects.union(XdGlobalProject.instance) else XdProject.emptyQuery()
        }

        val securedRoles = roleSecurity.filter(XdRole.all())

        // Each binding is checked in memory against both sets, and the survivors are wrapped back
        // into a query, so the cost grows with the size of the input.
        return unsecured.asSequence()
            .filter { securedProjects.contains(it.project) && securedRoles.contains(it.role) }
            .map { it.entity }
            .asIterable()
            .asQuery(XdProjectRole)
    }
}
