/*
 * Exposes a property reference to the permissions link of a service.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

val permissionsProperty = XdService::permissions
