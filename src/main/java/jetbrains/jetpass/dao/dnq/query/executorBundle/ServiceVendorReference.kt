/*
 * Reference to XdService's vendor property, a KProperty1 of the kind the query classes here
 * accept.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal val ServiceVendorReference = XdService::vendor
