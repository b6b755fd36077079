/*
 * Holds a mutable reflective reference to XdService.license, its value type star-projected.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlin.reflect.KMutableProperty1

internal val ServiceLicenseProperty : KMutableProperty1<XdService, *> = (XdService::license)
