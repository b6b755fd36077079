/*
 * Supplies the project permission keys to the shared create-global security base and restricts
 * project queries to those the current principal may read. getProjectFor returns the project
 * itself, so the per-project checks in the base apply to that project directly.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.queryOf

class JetPassProjectSecurity : JetPassCreateGlobalSecurity<XdProject>() {
    override val createPermissionKey = BuiltinPermission.createProjectPermissionKey
    override val readPermissionKey = BuiltinPermission.readProjectPermissionKey
    override val updatePermissionKey = BuiltinPermission.updateProjectPermissionKey
    override val deletePermissionKey = BuiltinPermission.deleteProjectPermissionKey

    override fun filter(unsecured: XdQuery<out XdProject>) = checkPermission(unsecured) { xdPrincipal ->
        val permissionQuery = daoContainer.jetPassUserDAO.getPermissionQuery(xdPrincipal.uuid)
        // The principal's permission query is narrowed to the project read permission.
        val readQuery = permissionQuery.withPermission(resolvePermission(readPermissionKey).id)
        // Without global read access only the explicitly accessible projects remain
        when {
            // With global read access the input comes back unchanged; otherwise the accessible
            // project ids are resolved to entities and intersected with the input, so the result
            // is never wider than the input.
            readQuery.canAccessGlobal() -> unsecured
            else -> XdProject.queryOf(*readQuery.accessibleProjectsUnordered.map { id ->
                XdProject.resolve(id)
            }.toTypedArray()).intersect(unsecured)
        }
    }

    override fun getProjectFor(xd: XdProject?) = xd
}
