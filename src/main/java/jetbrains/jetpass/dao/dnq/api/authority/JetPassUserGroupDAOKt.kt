/*
 * Package-level PermissionCache obtained from Spring through the SpringUtils.bean delegate.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.spring.SpringUtils

internal val permissionCache: PermissionCache by SpringUtils.bean(null, false)
