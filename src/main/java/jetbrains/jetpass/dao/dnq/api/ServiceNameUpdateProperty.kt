/*
 * Exposes a service's name property as a function-typed reference.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal val ServiceNameUpdateProperty = XdService::name
