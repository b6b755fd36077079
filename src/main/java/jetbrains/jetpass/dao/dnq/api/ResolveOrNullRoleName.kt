/*
 * Exposes a default role's name property as a function-typed reference.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole

internal val ResolveOrNullRoleName = XdDefaultRole::name
