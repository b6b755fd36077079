/*
 * Exposes a service's key property as a function-typed reference.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal val ServiceKeyUpdateProperty = XdService::key
