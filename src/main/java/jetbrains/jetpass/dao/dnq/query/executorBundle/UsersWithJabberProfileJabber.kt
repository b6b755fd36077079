/*
 * Nullable jabber link of XdProfile, compared with null in UsersWithJabber so that profiles
 * lacking a contact are filtered out.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile

import kotlin.reflect.KMutableProperty1

internal object UsersWithJabberProfileJabber : KMutableProperty1<XdProfile, XdJabberContact?> by XdProfile::jabber
