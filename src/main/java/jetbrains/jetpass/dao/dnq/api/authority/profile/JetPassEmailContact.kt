/*
 * Exposes an XdEmailContact's address through the EmailContact API. toString returns that address,
 * so each call reads the stored email again.
 */
package jetbrains.jetpass.dao.dnq.api.authority.profile

import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact

class JetPassEmailContact(contact: XdEmailContact) : JetPassBaseContact<XdEmailContact>(contact), EmailContact {

    override fun getEmail(): String = legacyTransactional { contact.email }

    override fun toString(): String = email
}
