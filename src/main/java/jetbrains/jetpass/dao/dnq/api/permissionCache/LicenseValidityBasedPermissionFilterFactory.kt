/*
 * Builds the permission filter that the permission cache uses, based on the Hub license state.
 * When the license cache reports a valid license, every permission passes. Otherwise only the ids
 * of stored permissions whose keys match the injected admin permissions pass. The result is
 * memoized in a field until setDirty clears it, so the license check and the DAO lookups run again
 * only after setDirty.
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

import javax.annotation.Resource
import javax.inject.Inject
import javax.inject.Named

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.dao.api.permissionCache.AllowedPermissionFilter
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache

import org.springframework.context.annotation.Scope

@Named
@Scope("local")
class LicenseValidityBasedPermissionFilterFactory @Inject constructor(
        private val licenseCache: HubLicenseCache,
        private val api: API
) : AllowedPermissionFilter.Factory {

    @set:Resource(name = "adminPermissions")
    lateinit var adminPermissions: Collection<Permission>
    /**
     * Memoized filter; null means the next createFilter call rebuilds it from the current license
     * state.
     */
    private var filter: AllowedPermissionFilter? = null

    fun setDirty() {
        filter = null
    }

    // Cached until setDirty(); with an invalid license only admin permissions are allowed
    override fun createFilter(): AllowedPermissionFilter =
            filter ?: if (licenseCache.isHubLicenseValid()) {
                AllowedPermissionFilter.ALLOW_ALL
            } else {
                // A key may match several stored permissions through getByKey, and all their ids
                // go into one set; an admin permission whose key matches nothing adds no id.
                adminPermissions
                        .asSequence()
                        .flatMap { api.permissionDAO
                                .getByKey(it.key)
                                .asSequence()
                        }
                        .map(Permission::id)
                        .toHashSet()
                        .let { adminPermissionSet ->
                            object : AllowedPermissionFilter {
                                // A UUID passes only if it was among the ids collected when this
                                // filter was built; later permission changes are not seen until
                                // setDirty.
                                override fun isPermissionAllowed(permissionUUID: String): Boolean =
                                        permissionUUID in adminPermissionSet
                            }
                        }
            }.also { filter = it }

}
