/*
 * Queries users that have any Jabber contact: profiles whose jabber link is not null are mapped to
 * their users, with duplicates removed.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

internal object UsersWithJabber : () -> XdQuery<XdUser> by {
    (XdProfile.all() query (UsersWithJabberProfileJabber ne null)).mapDistinct(UsersWithJabberProfileUser)
}
