/*
 * Optional jabber link of XdProfile, through which UsersWithVerifiedJabber applies its
 * verified-contact condition.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile

import kotlin.reflect.KMutableProperty1

internal object UsersWithVerifiedJabberProfileJabber : KMutableProperty1<XdProfile, XdJabberContact?> by XdProfile::jabber
