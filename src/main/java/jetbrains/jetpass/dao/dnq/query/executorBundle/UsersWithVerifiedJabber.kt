/*
 * Queries users whose Jabber contact is verified. A profile is kept only when its jabber link
 * points to a contact whose verified flag equals true, so profiles with no contact drop out; kept
 * profiles become distinct users.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

internal object UsersWithVerifiedJabber : () -> XdQuery<XdUser> by {
    (XdProfile.all() query (UsersWithVerifiedJabberProfileJabber matches (UsersWithVerifiedJabberContactVerified eq true))).mapDistinct(UsersWithVerifiedJabberProfileUser)
}
