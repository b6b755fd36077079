/*
 * Exposes a default role's uuid property as a function-typed reference.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole

internal val ResolveOrNullRoleUuid = XdDefaultRole::uuid
