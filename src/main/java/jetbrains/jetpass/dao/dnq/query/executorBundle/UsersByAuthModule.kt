package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

internal object UsersByAuthModule : (XdAuthModule) -> XdQuery<XdUser> {
  /**
   * Same query as UsersByAuthMethod: users whose details reference this module,
   * deduplicated so repeated matches collapse to one.
   */
  override fun invoke(it: XdAuthModule): XdQuery<XdUser> = XdBaseUserDetails.all().query(XdBaseUserDetails::authSetting eq it).mapDistinct(
      XdBaseUserDetails::user)
}
