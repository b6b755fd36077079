/*
 * Holds a read-only reflective reference to XdService.defaultRoles, its value type star-projected.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlin.reflect.KProperty1

internal val ServiceDefaultRolesProperty : KProperty1<XdService, *> = (XdService::defaultRoles)
