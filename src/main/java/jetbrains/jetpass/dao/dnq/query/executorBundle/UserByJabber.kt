/*
 * Maps a Jabber address to a query for the users who own a Jabber contact with an address equal to
 * it.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

internal object UserByJabber : (String) -> XdQuery<XdUser> {
    override fun invoke(it: String): XdQuery<XdUser> {
        // Contacts with no linked details are skipped, and mapDistinct returns a user only once
        // even if several of their contacts match.
        return XdJabberContact
            .query(XdJabberContact::jabber eq it and (XdJabberContact::details ne null))
            .mapDistinct(XdJabberContact::user)
    }
}
