/*
 * Provides the permission cache bean by passing every DAO it needs from the API, plus the optional
 * privileged runner and filter factory, into PermissionCacheImpl. Each of the four query entry
 * points, for users, groups, teams and services, sets the invocation context's API version to the
 * latest one while the inherited query is built. It then restores the caller's version in a
 * finally block. The override therefore lasts only for that one call, even when the call throws.
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

import javax.inject.Inject
import javax.inject.Named

import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.dao.api.permissionCache.AllowedPermissionFilter
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheImpl
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.api.permissionCache.PrivilegedRunner
import jetbrains.jetpass.dao.dnq.api.APIInvocationContext

import org.springframework.context.annotation.Scope

@Named("permissionCache")
@Scope("local")
class PermissionCacheServer @Inject constructor(
        api: API,
        privilegedRunner: PrivilegedRunner?,
        allowedPermissionFilterFactory: AllowedPermissionFilter.Factory?) : PermissionCacheImpl(
        api.userDAO,
        api.userGroupDAO,
        api.projectTeamDAO,
        api.serviceDAO,
        api.projectDAO,
        api.resourceDAO,
        api.permissionDAO,
        privilegedRunner,
        allowedPermissionFilterFactory) {

    override fun user(userUUID: String, acceptDirty: Boolean): PermissionQuery {
        // Saved first so the caller's version can be put back however the inherited call ends.
        val savedApiVersion = APIInvocationContext.apiVersion

        // Inherited lookups run against the latest API version, regardless of the version the
        // current invocation was using.
        APIInvocationContext.apiVersion = APIVersion.LATEST

        try {
            return super.user(userUUID, acceptDirty)
        } finally {
            // Restoring in finally keeps an exception from leaving the latest version set for
            // later work in the same context.
            APIInvocationContext.apiVersion = savedApiVersion
        }

    }

    override fun group(userGroupUUID: String, acceptDirty: Boolean): PermissionQuery {
        val savedApiVersion = APIInvocationContext.apiVersion

        APIInvocationContext.apiVersion = APIVersion.LATEST

        try {
            return super.group(userGroupUUID, acceptDirty)
        } finally {
            APIInvocationContext.apiVersion = savedApiVersion
        }

    }

    override fun team(teamUUID: String, acceptDirty: Boolean): PermissionQuery {
        val savedApiVersion = APIInvocationContext.apiVersion

        APIInvocationContext.apiVersion = APIVersion.LATEST

        try {
            return super.team(teamUUID, acceptDirty)
        } finally {
            APIInvocationContext.apiVersion = savedApiVersion
        }

    }

    /**
     * Same save-and-restore pattern as the other overrides; the flag is named dirty here but is
     * passed through unchanged.
     */
    override fun service(serviceUUID: String, dirty: Boolean): PermissionQuery {
        val savedApiVersion = APIInvocationContext.apiVersion

        APIInvocationContext.apiVersion = APIVersion.LATEST

        try {
            return super.service(serviceUUID, dirty)
        } finally {
            APIInvocationContext.apiVersion = savedApiVersion
        }

    }
}
