/*
 * Exposes a property reference to a service's group URI pattern.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

val groupUriPatternProperty = XdService::groupUriPattern
