/*
 * Links a profile to its optional Jabber contact, so that UsersByJabberAddress can apply a
 * condition on the contact itself.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile

import kotlin.reflect.KMutableProperty1

internal object UsersByJabberAddressProfileJabber : KMutableProperty1<XdProfile, XdJabberContact?> by XdProfile::jabber
