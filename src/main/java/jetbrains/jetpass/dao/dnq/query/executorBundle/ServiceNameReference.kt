/*
 * Reference to XdService's name property, a KProperty1 of the kind the query classes here accept.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal val ServiceNameReference = XdService::name
