package jetbrains.jetpass.dao.api.permissionCache

/**
 * The permissions of users, groups, teams and services, computed from their roles and kept until
 * the data they depend on changes.
 */
interface PermissionCache {
    /**
     * The permissions of the user. With [acceptDirty] an answer computed before the last change
     * is good enough; otherwise the cache is refreshed first when it is dirty.
     */
    fun user(userUUID: String, acceptDirty: Boolean = false): PermissionQuery

    fun group(userGroupUUID: String, acceptDirty: Boolean = false): PermissionQuery

    fun team(teamUUID: String, acceptDirty: Boolean = false): PermissionQuery

    fun service(serviceUUID: String, dirty: Boolean = false): PermissionQuery

    /** Forgets what is cached for the user. */
    fun invalidateUserHandle(uuid: String)

    /** Marks everything cached as stale. */
    fun setDirty()

    /** Drops everything cached; the cache is clean again. */
    fun initCache()

    /**
     * Computes the permissions of every user into the cache and returns the ids of the holders
     * whose cached permissions this changed; empty when the cache was up to date.
     */
    fun calculatePermissionGraph(): Set<String>
}

/**
 * The permissions one holder has.
 */
interface PermissionQuery {
    fun withPermission(permissionUuid: String): PermissionScope

    /** Whether this holder has every permission of [other], in every project [other] has it. */
    fun contains(other: PermissionQuery): Boolean
}

/**
 * Where a holder has one permission.
 */
interface PermissionScope {
    /** Whether the permission is held for the whole server, and so in every project. */
    fun canAccessGlobal(): Boolean

    fun toProject(projectUuid: String): ProjectAccess

    /** The ids of the projects where the permission is held, in no order. */
    val accessibleProjectsUnordered: Set<String>
}

/**
 * Whether a holder has a permission in one project.
 */
fun interface ProjectAccess {
    fun canAccess(): Boolean
}

/**
 * Runs code with the rights of the server itself.
 */
interface PrivilegedRunner {
    fun <T> eval(privilegedCode: () -> T): T
}

/**
 * Which permissions may count at all, e.g. only administration while the licence is invalid.
 */
interface AllowedPermissionFilter {
    fun isPermissionAllowed(permissionUUID: String): Boolean

    interface Factory {
        fun createFilter(): AllowedPermissionFilter
    }

    companion object {
        @JvmField
        val ALLOW_ALL: AllowedPermissionFilter = object : AllowedPermissionFilter {
            override fun isPermissionAllowed(permissionUUID: String) = true
        }
    }
}

/**
 * Keeps the permission cache up to date with the data.
 */
interface PermissionCacheUpdater {
    /** Marks the cache dirty and schedules its rebuild; [message] says why. */
    fun fireReinit(message: String)

    /** Stops rebuilding until [resume]. */
    fun suspend()

    fun resume()

    /** Waits for the scheduled rebuild; false when it did not happen. */
    fun waitForCalculation(): Boolean

    fun stop()
}
