/*
 * Exposes a service's icon property as a function-typed reference.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal val ServiceIconProperty = XdService::icon
