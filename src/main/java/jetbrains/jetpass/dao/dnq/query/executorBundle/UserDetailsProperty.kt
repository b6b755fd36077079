/*
 * References XdUser's details as a read-only property: the property itself cannot be reassigned,
 * and changes go through the returned XdMutableQuery of XdBaseUserDetails.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdMutableQuery

internal val UserDetailsProperty: KProperty1<XdUser, XdMutableQuery<XdBaseUserDetails>> = XdUser::details
