/*
 * Builds a query of the users that have at least one profile with an email contact set.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

internal object UsersWithProfileEmail : () -> XdQuery<XdUser> {
  /**
   * The ne null condition drops profiles without an email, and mapDistinct merges users who have
   * several such profiles into one result.
   */
  override fun invoke(): XdQuery<XdUser> = XdProfile.all().query(XdProfile::email ne null).mapDistinct(XdProfile::user)
}
