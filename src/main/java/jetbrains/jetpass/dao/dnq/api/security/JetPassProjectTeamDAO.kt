package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.spring.bean

/**
 * File-private cache bean, resolved through the bean delegate.
 */
private val permissionCache by bean<PermissionCache>()
