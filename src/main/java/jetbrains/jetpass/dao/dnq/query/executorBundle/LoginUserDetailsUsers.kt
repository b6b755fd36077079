package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct

/**
 * Returns an [XdQuery] with all the [XdUser]s
 * that have storage for keeping their sessions ([XdLoginUserDetails]).
 */
val loginUserDetailsUsers: () -> XdQuery<XdUser> = {
    XdLoginUserDetails.all().mapDistinct(XdLoginUserDetails::user)
}
