/*
 * Queries users holding a verified email. A profile is kept when its contacts, reached through
 * UsersWithVerifiedEmailProfileEmailContacts, satisfy UsersWithVerifiedEmailContactVerified equal
 * to true; kept profiles are then mapped to distinct users.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

internal object UsersWithVerifiedEmail : () -> XdQuery<XdUser> by {
    (XdProfile.all() query (UsersWithVerifiedEmailProfileEmailContacts matches (UsersWithVerifiedEmailContactVerified eq true))).mapDistinct(UsersWithVerifiedEmailProfileUser)
}
