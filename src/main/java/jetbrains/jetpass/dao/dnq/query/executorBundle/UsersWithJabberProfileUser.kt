/*
 * Profile-to-user link that UsersWithJabber passes to mapDistinct to turn its filtered profiles
 * into distinct users.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlin.reflect.KMutableProperty1

internal object UsersWithJabberProfileUser : KMutableProperty1<XdProfile, XdUser> by XdProfile::user
