/*
 * Given an address string, builds a query of the users whose profile has an email contact with an
 * address equal to that string.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query

internal object UsersByProfileEmail : (String) -> XdQuery<XdUser> {
  /**
   * The matches condition tests the linked contact, so profiles without an email never match, and
   * mapDistinct returns a user once even when several profiles match.
   */
  override fun invoke(it: String): XdQuery<XdUser> = XdProfile.all().query(XdProfile::email matches (XdEmailContact::email eq it)).mapDistinct(XdProfile::user)
}
