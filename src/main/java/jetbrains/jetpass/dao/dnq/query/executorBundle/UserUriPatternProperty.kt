/*
 * Exposes a property reference to a service's user URI pattern.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

val userUriPatternProperty = XdService::userUriPattern
