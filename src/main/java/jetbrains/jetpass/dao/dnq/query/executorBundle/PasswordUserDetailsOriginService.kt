/*
 * Exposes the nullable originService link of XdPasswordUserDetails as a standalone property
 * object, so queries can reference it by name.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlin.reflect.KMutableProperty1

internal object PasswordUserDetailsOriginService : KMutableProperty1<XdPasswordUserDetails, XdService?> by XdPasswordUserDetails::originService
