/*
 * Reference to XdService's version property, the same one VersionProperty11 holds.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal val VersionProperty12 = XdService::version
