/*
 * Holds a mutable reflective reference to XdService.applicationName, its value type
 * star-projected.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlin.reflect.KMutableProperty1

internal val ApplicationNameProperty : KMutableProperty1<XdService, *> = (XdService::applicationName)
