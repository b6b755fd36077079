package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils

/**
 * File-private; JetPassProject declares its own copies of these beans.
 */
private val permissionCache: PermissionCache by SpringUtils.bean()
private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()
