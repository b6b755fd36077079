/*
 * Exposes a permission's key property as a function-typed reference.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission

internal val ResolvePermissionKey = XdPermission::key
