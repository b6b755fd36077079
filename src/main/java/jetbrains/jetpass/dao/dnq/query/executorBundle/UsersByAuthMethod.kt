/*
 * Turns an auth module into a query of the users whose details records reference that module.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

internal object UsersByAuthMethod : (XdAuthModule) -> XdQuery<XdUser> {
  /**
   * Details are filtered on authSetting, then mapped to their users, and mapDistinct keeps a user
   * with two matching details only once.
   */
  override fun invoke(it: XdAuthModule): XdQuery<XdUser> = XdBaseUserDetails.all().query(XdBaseUserDetails::authSetting eq it).mapDistinct(XdBaseUserDetails::user)
}
