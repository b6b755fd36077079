/*
 * Lets queries compare the address string stored on XdJabberContact, delegating to
 * XdJabberContact::jabber.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact

import kotlin.reflect.KMutableProperty1

internal object UsersByJabberAddressContactJabber : KMutableProperty1<XdJabberContact, String> by XdJabberContact::jabber
