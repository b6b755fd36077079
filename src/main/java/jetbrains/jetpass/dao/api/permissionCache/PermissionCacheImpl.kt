package jetbrains.jetpass.dao.api.permissionCache

import java.util.concurrent.ConcurrentHashMap

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.api.ServiceDAO
import jetbrains.jetpass.dao.api.authority.ProjectTeamDAO
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.dao.api.authority.UserGroupDAO
import jetbrains.jetpass.dao.api.security.PermissionDAO
import jetbrains.jetpass.dao.api.security.ProjectDAO
import jetbrains.jetpass.dao.api.security.ResourceDAO

import mu.KLogging

/**
 * Computes permissions from the API DAOs it is given. A holder has the permissions of the roles
 * it holds in projects, of its groups (a user without groups counts as a member of the root
 * group) with their parent groups, and of the teams it or its groups belong to. A permission
 * held in the global project, or a global permission held anywhere, is held for the whole
 * server. Results are cached per holder until the cache is marked dirty; the reads run through
 * [privilegedRunner] when there is one, so they see every item, and [allowedPermissionFilterFactory]
 * decides which permissions count when a query is answered.
 */
open class PermissionCacheImpl(
    private val userDAO: UserDAO,
    private val userGroupDAO: UserGroupDAO,
    private val projectTeamDAO: ProjectTeamDAO,
    private val serviceDAO: ServiceDAO,
    private val projectDAO: ProjectDAO,
    resourceDAO: ResourceDAO,
    permissionDAO: PermissionDAO,
    private val privilegedRunner: PrivilegedRunner?,
    private val allowedPermissionFilterFactory: AllowedPermissionFilter.Factory?
) : PermissionCache {
    companion object : KLogging()

    /**
     * What a holder is granted: permission ids held for the whole server, and for every other
     * permission id the ids of the projects where it is held.
     */
    private class Grants {
        val global = HashSet<String>()
        val projects = HashMap<String, MutableSet<String>>()

        fun add(permissionId: String, projectId: String?) {
            if (projectId == null) {
                global += permissionId
                projects -= permissionId
            } else if (permissionId !in global) {
                projects.getOrPut(permissionId) { HashSet() } += projectId
            }
        }

        fun addAll(other: Grants) {
            other.global.forEach { add(it, null) }
            other.projects.forEach { (permissionId, projectIds) -> projectIds.forEach { add(permissionId, it) } }
        }

        override fun equals(other: Any?) = other is Grants && global == other.global && projects == other.projects

        override fun hashCode() = global.hashCode() * 31 + projects.hashCode()
    }

    /**
     * Cached grants by holder kind and id, e.g. "user:<id>".
     */
    private val cache = ConcurrentHashMap<String, Grants>()

    @Volatile
    private var dirty = false

    override fun user(userUUID: String, acceptDirty: Boolean): PermissionQuery = query("user", userUUID, acceptDirty)

    override fun group(userGroupUUID: String, acceptDirty: Boolean): PermissionQuery = query("group", userGroupUUID, acceptDirty)

    override fun team(teamUUID: String, acceptDirty: Boolean): PermissionQuery = query("team", teamUUID, acceptDirty)

    override fun service(serviceUUID: String, dirty: Boolean): PermissionQuery = query("service", serviceUUID, dirty)

    override fun invalidateUserHandle(uuid: String) {
        cache.remove("user:$uuid")
    }

    override fun setDirty() {
        dirty = true
    }

    override fun initCache() {
        dirty = false
        cache.clear()
    }

    override fun calculatePermissionGraph(): Set<String> = privileged {
        userDAO.allItems.mapNotNullTo(HashSet()) { user ->
            val key = "user:${user.id}"
            val previous = cache[key]
            val current = compute(key) { grantsOf(user) }
            cache[key] = current
            user.id.takeIf { previous != null && previous != current }
        }
    }

    private fun query(kind: String, id: String, acceptDirty: Boolean): PermissionQuery {
        if (dirty && !acceptDirty) {
            initCache()
        }
        val grants = cached("$kind:$id") {
            when (kind) {
                "user" -> userDAO.get(id)?.let { grantsOf(it) }
                "group" -> userGroupDAO.get(id)?.let { grantsOf(it) }
                "team" -> projectTeamDAO.get(id)?.let { grantsOf(it) }
                else -> serviceDAO.get(id)?.let { rolesOf(it) }
            } ?: Grants()
        }
        return Query(grants, privileged { allowedPermissionFilterFactory?.createFilter() } ?: AllowedPermissionFilter.ALLOW_ALL)
    }

    private fun cached(key: String, calculate: () -> Grants): Grants =
        cache[key] ?: compute(key, calculate).also { cache[key] = it }

    private fun compute(key: String, calculate: () -> Grants): Grants {
        logger.trace { "Calculating permissions of $key" }
        return privileged(calculate)
    }

    private fun <T> privileged(code: () -> T): T = if (privilegedRunner != null) privilegedRunner.eval(code) else code()

    private fun grantsOf(user: User): Grants = rolesOf(user).apply {
        val groups = user.groups?.toList().orEmpty().ifEmpty { listOfNotNull(userGroupDAO.rootUserGroup) }
        groups.forEach { addAll(groupGrants(it)) }
        user.teams?.forEach { addAll(teamGrants(it)) }
    }

    private fun grantsOf(group: UserGroup, visited: MutableSet<String> = HashSet()): Grants = rolesOf(group).apply {
        visited += group.id
        group.parent?.takeIf { it.id !in visited }?.let { addAll(grantsOf(it, visited)) }
        group.teams?.forEach { addAll(teamGrants(it)) }
    }

    private fun grantsOf(team: ProjectTeam): Grants = rolesOf(team)

    private fun groupGrants(group: UserGroup) = cached("group:${group.id}") { grantsOf(group) }

    private fun teamGrants(team: ProjectTeam) = cached("team:${team.id}") { grantsOf(team) }

    /**
     * The permissions of the roles the holder holds itself.
     */
    private fun rolesOf(holder: AuthorityHolder): Grants = Grants().apply {
        holder.projectRoles?.forEach { projectRole ->
            val project = projectRole.project ?: return@forEach
            val projectId = project.id.takeUnless { project.isGlobal }
            projectRole.role?.permissions?.forEach { permission ->
                add(permission.id, projectId.takeUnless { permission.isGlobal })
            }
        }
    }

    private inner class Query(private val grants: Grants, private val filter: AllowedPermissionFilter) : PermissionQuery {
        override fun withPermission(permissionUuid: String): PermissionScope {
            val allowed = filter.isPermissionAllowed(permissionUuid)
            val global = allowed && permissionUuid in grants.global
            val projects = if (allowed) grants.projects[permissionUuid].orEmpty() else emptySet()
            return object : PermissionScope {
                override fun canAccessGlobal() = global

                override fun toProject(projectUuid: String) = ProjectAccess { global || projectUuid in projects }

                override val accessibleProjectsUnordered: Set<String>
                    get() = if (global) privileged { projectDAO.allItems.mapTo(HashSet()) { it.id } } else projects
            }
        }

        override fun contains(other: PermissionQuery): Boolean {
            val that = (other as Query).grants
            return that.global.all { !filter.isPermissionAllowed(it) || it in grants.global } &&
                that.projects.all { (permissionId, projectIds) ->
                    !filter.isPermissionAllowed(permissionId) || permissionId in grants.global ||
                        grants.projects[permissionId].orEmpty().containsAll(projectIds)
                }
        }
    }
}
