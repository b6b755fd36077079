/*
 * References the non-null XdUser linked from an XdProfile as a mutable property, for reading or
 * reassigning within this module.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlin.reflect.KMutableProperty1

internal val ProfileUserProperty: KMutableProperty1<XdProfile, XdUser> = XdProfile::user
