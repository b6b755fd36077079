package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union

// Project roles are the assignments "holder has role in project". These helpers select them by
// role, project or permission, and map them to the holders or services concerned. Each is usable
// both as a plain function and as an extension.

/**
 * Every assignment of the role, in any project.
 */
fun getProjectRolesOfRole(role: XdRole): XdQuery<XdProjectRole> = XdProjectRole.query(XdProjectRole::role eq role)

@JvmName("getProjectRolesOfRoleExt")
fun XdRole.getProjectRolesOfRole(): XdQuery<XdProjectRole> = getProjectRolesOfRole(this)

/**
 * Assignments made in the project; with [includeGlobal], also those made in the global project,
 * which hold in every project.
 */
fun getProjectRolesOfProjectOrGlobalProject(project: XdProject, includeGlobal: Boolean): XdQuery<XdProjectRole> {
    val own = XdProjectRole.query(XdProjectRole::project eq project)
    return if (includeGlobal && project != XdRoots.globalProject) {
        own union XdProjectRole.query(XdProjectRole::project eq XdRoots.globalProject)
    } else own
}

@JvmName("getProjectRolesOfProjectOrGlobalProjectExt")
fun XdProject.getProjectRolesOfProjectOrGlobalProject(includeGlobal: Boolean) = getProjectRolesOfProjectOrGlobalProject(this, includeGlobal)

/**
 * Assignments whose role grants any of the permissions (one key may name a permission of several
 * services).
 */
fun getProjectRolesOfPermissions(permissions: List<XdPermission>): XdQuery<XdProjectRole> =
        permissions.distinctUnionForPermissions(XdProjectRole) { permission ->
            XdProjectRole.query(XdProjectRole::role matches (XdRole::permissions contains permission))
        }

@JvmName("getProjectRolesOfPermissionsExt")
fun List<XdPermission>.getProjectRolesOfPermissions() = getProjectRolesOfPermissions(this)

/**
 * Assignments granting any of the permissions in the project, counting the global project's ones.
 */
fun getAllRolesByProject(permissions: List<XdPermission>, project: XdProject): XdQuery<XdProjectRole> =
        getProjectRolesOfPermissions(permissions) intersect getProjectRolesOfProjectOrGlobalProject(project, true)

@JvmName("getAllRolesByProjectExt")
fun List<XdPermission>.getAllRolesByProject(project: XdProject) = getAllRolesByProject(this, project)

/**
 * The users holding the assignments; groups and teams among the holders are left out.
 */
fun toRelatedUsers(projectRoles: XdQuery<XdProjectRole>): XdQuery<XdBaseUser> =
        projectRoles.mapDistinct(XdProjectRole::holder).filterIsInstance(XdBaseUser)

/**
 * The user groups holding the assignments.
 */
fun XdQuery<XdProjectRole>.toRelatedGroups(): XdQuery<XdBaseUserGroup> =
        mapDistinct(XdProjectRole::holder).filterIsInstance(XdBaseUserGroup)

/**
 * The services holding the assignments.
 */
fun XdQuery<XdProjectRole>.toRelatedServices(): XdQuery<XdService> =
        mapDistinct(XdProjectRole::holder).filterIsInstance(XdService)

/**
 * Unites the queries built for each permission, each entity once.
 */
fun <T : XdEntity> List<XdPermission>.distinctUnionForPermissions(entityType: XdEntityType<T>, query: (XdPermission) -> XdQuery<T>): XdQuery<T> =
        fold(entityType.emptyQuery()) { acc, permission -> acc union query(permission) }
