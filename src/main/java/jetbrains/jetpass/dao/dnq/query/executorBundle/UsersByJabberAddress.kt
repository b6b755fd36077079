/*
 * Builds a query for users whose profile's Jabber contact has exactly the given address. Each
 * matching profile is then mapped to its user, and duplicate users are dropped.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

internal object UsersByJabberAddress : (String) -> XdQuery<XdUser> by {
    (XdProfile.all() query (UsersByJabberAddressProfileJabber matches (UsersByJabberAddressContactJabber eq it))).mapDistinct(UsersByJabberAddressProfileUser)
}
