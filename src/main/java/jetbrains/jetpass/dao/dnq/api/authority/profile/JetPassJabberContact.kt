/*
 * Exposes an XdJabberContact's address through the JabberContact API. toString reads that address
 * again through getJabber inside legacyTransactional.
 */
package jetbrains.jetpass.dao.dnq.api.authority.profile

import jetbrains.jetpass.api.authority.profile.JabberContact
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact

class JetPassJabberContact(contact: XdJabberContact) : JetPassBaseContact<XdJabberContact>(contact), JabberContact {

    override fun getJabber(): String = legacyTransactional { contact.jabber }

    override fun toString(): String = jabber
}
