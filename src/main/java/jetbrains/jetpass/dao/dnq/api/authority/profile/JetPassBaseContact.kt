/*
 * Wraps a stored XdContact as the Contact API type. toContact picks the email or Jabber subclass
 * by runtime type, and the verified flag is read inside legacyTransactional on each call rather
 * than cached.
 */
package jetbrains.jetpass.dao.dnq.api.authority.profile

import jetbrains.jetpass.api.authority.profile.Contact
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact

abstract class JetPassBaseContact<out T : XdContact>(val contact: T) : Contact {

    override fun isVerified(): Boolean = legacyTransactional {
        return@legacyTransactional contact.verified
    }

    companion object {

        /**
         * Callers get the base type back. Only XdEmailContact and XdJabberContact are supported,
         * and any other subtype throws IllegalArgumentException.
         */
        fun toContact(xdContact: XdContact): JetPassBaseContact<XdContact> {
            return when (xdContact) {
                is XdEmailContact -> JetPassEmailContact(xdContact)
                is XdJabberContact -> JetPassJabberContact(xdContact)
                else -> {
                    throw IllegalArgumentException("Unknown contact type: " + xdContact.presentation + " [" + xdContact.entity.type + ']')
                }
            }
        }
    }
}
