/*
 * Limits user-group queries to the groups the current principal may read, and ties the create,
 * read, update and delete checks to the built-in group permission keys, using each group's own
 * project as its scope. filter gets the principal's read-group permission query from the user DAO.
 * Global access returns the input query unchanged. Otherwise only groups in accessible projects
 * are kept: by a link lookup against those projects' resources when the store iterable is
 * persistent, or by checking each group in memory when it is not.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.jetpass.core.lang.chunked
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.union
import kotlin.sequences.filter
import kotlin.sequences.map

class JetPassUserGroupSecurity : JetPassSecurity<XdBaseUserGroup>() {
    override val createPermissionKey: String = BuiltinPermission.createGroupPermissionKey
    override val readPermissionKey: String = BuiltinPermission.readGroupPermissionKey
    override val updatePermissionKey: String = BuiltinPermission.updateGroupPermissionKey
    override val deletePermissionKey: String = BuiltinPermission.deleteGroupPermissionKey
    override fun getProjectFor(xd: XdBaseUserGroup?): XdProject? = xd?.project

    /**
     * The project can be null; hasPermission decides how a create check without a project is
     * answered.
     */
    fun canCreate(inProject: XdProject?) = hasPermission(createPermissionKey, inProject)

    override fun filter(unsecured: XdQuery<out XdBaseUserGroup>): XdQuery<XdBaseUserGroup> = checkPermission(unsecured) { xdPrincipal ->
        val permissionQuery = daoContainer.jetPassUserDAO
            .getPermissionQuery(xdPrincipal.uuid)
            .withPermission(resolvePermission(readPermissionKey).id)
        when {
            // A global read grant skips all project filtering, so the caller gets back exactly the
            // query it passed in.
            permissionQuery.canAccessGlobal() -> {
                unsecured
            }
            else -> {
                val accessibleProjects = permissionQuery.accessibleProjectsUnordered
                val queryEngine = XdBaseUserGroup.entityStore.queryEngine
                val groupsIterable = queryEngine.toEntityIterable(unsecured.entityIterable) as EntityIterable
                when {
                    // The link lookup below works only on persistent store iterables, so any other
                    // kind of iterable falls through to the slower in-memory path.
                    queryEngine.isPersistentIterable(groupsIterable) -> {
                        // Collect resources of accessible projects in chunks and keep groups linked to them
                        val accessibleResources = XdProject.all()
                            .asSequence()
                            .filter { accessibleProjects.contains(it.uuid) }
                            .chunked(100)
                            .fold(XdResource.emptyQuery()) { acc, projectsChunk ->
                                acc.union(projectsChunk.fold(XdResource.emptyQuery()) { acc, p -> acc.union(p.resources) })
                            }
                            .entityIterable
                        // The projects are unioned in chunks of 100: for example, 250 accessible
                        // projects give three chunk unions of 100, 100 and 50 projects' resources,
                        // which are then unioned together.
                        val resourcesIterable = queryEngine.toEntityIterable(accessibleResources)
                        // findLinks keeps the groups from the unsecured source that link through
                        // "resource" to one of the accessible resources, and adjustEntityIterable
                        // hands the result back in a form the query engine can use.
                        val groupsWithResourcesIterable = (groupsIterable as EntityIterableBase).source
                            .findLinks((resourcesIterable as EntityIterableBase).source, "resource")
                            .let { queryEngine.adjustEntityIterable(it) }
                        groupsWithResourcesIterable.asQuery(XdBaseUserGroup)
                    }
                    else -> {
                        // Logging a new Exception records the call site that reached this path.
                        logger.warn(Exception()) { "Not optimal group security filtering" }
                        // Every group in the query is loaded and checked one at a time against the
                        // accessible project uuids.
                        unsecured.asSequence().filter { it.project.uuid in accessibleProjects }.map { it.entity }.asIterable().asQuery(XdBaseUserGroup)
                    }
                }
            }
        }
    }
}
