/*
 * Adds access-tuple helpers and project-role lookups for filter bundles whose entities are
 * authority holders. Each accessTuple overload registers a tuple named "access" with one or two
 * typed value fields. The parsed values go to fn, which yields matching project roles, and
 * toRelated maps those roles to the holder entities the bundle queries. The getProjectRoles
 * overloads choose a lookup based on which of project, role and permissions the caller supplies.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.intersect

abstract class AuthorityHolderFieldExecutorBundle<XD : XdAuthorityHolder>(entityType: XdEntityType<out XD>) : XdFieldExecutorBundle<XD>(entityType) {

    protected inline fun <reified V, reified W> accessTuple(
        description: String,
        field1: Pair<String, ValuePattern<V>>,
        field2: Pair<String, ValuePattern<W>>,
        hidden: Boolean = false,
        crossinline toRelated: (XdQuery<XdProjectRole>) -> XdQuery<out XD>,
        crossinline fn: (V, W) -> XdQuery<XdProjectRole>
    ) {
        tuple("access", description, field1, field2, hidden) { f1: V, f2: W ->
            toRelated(fn(f1, f2))
        }
    }

    protected inline fun <reified V> accessTuple(
        description: String,
        field1: Pair<String, ValuePattern<V>>,
        hidden: Boolean = false,
        crossinline toRelated: (XdQuery<XdProjectRole>) -> XdQuery<out XD>,
        crossinline fn: (V) -> XdQuery<XdProjectRole>
    ) {
        tuple("access", description, field1, hidden) { f1: V ->
            toRelated(fn(f1))
        }
    }

    /**
     * The result holds project roles for the project, or for the global project when the role is
     * global, narrowed to roles of this role; both conditions must match.
     */
    protected fun getProjectRoles(project: XdProject, role: XdRole) =
        (getProjectRolesOfProjectOrGlobalProject(project, role.global) intersect getProjectRolesOfRole(role))

    protected fun getProjectRoles(project: XdProject, permissions: List<XdPermission>) =
        getAllRolesByProject(permissions, project)

    /**
     * This is the same project lookup as for a non-global role, but with no role narrowing
     * applied.
     */
    protected fun getProjectRoles(project: XdProject) = getProjectRolesOfProjectOrGlobalProject(project, false)

    protected fun getProjectRoles(role: XdRole) = getProjectRolesOfRole(role)

    protected fun getProjectRoles(permissions: List<XdPermission>) = getProjectRolesOfPermissions(permissions)
}
