package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache

private val licenseCache: HubLicenseCache by SpringUtils.bean<HubLicenseCache>()

private val permissionCache: PermissionCache by SpringUtils.bean<PermissionCache>()

/**
 * Internal rather than private because the consent-revoking lambda in another file of this package
 * reads it.
 */
internal val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean<HubPrincipalManager>()
