/*
 * Exposes the required user link of XdPasswordUserDetails as a property object, delegating every
 * get and set to XdPasswordUserDetails::user.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlin.reflect.KMutableProperty1

internal object PasswordUserDetailsUser : KMutableProperty1<XdPasswordUserDetails, XdUser> by XdPasswordUserDetails::user
