package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.bean

/**
 * Internal visibility keeps these shared service beans within this module.
 */
internal val jetPass by bean<JetPassMainApp>()

internal val permissionCache by bean<PermissionCache>()

internal val hubPrincipalManager by bean<HubPrincipalManager>()
