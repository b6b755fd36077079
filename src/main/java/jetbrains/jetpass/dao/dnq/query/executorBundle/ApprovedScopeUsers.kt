package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct

/**
 * Returns an [XdQuery] with all the [XdBaseUser]s
 * that have stored at least one [XdApprovedScope].
 */
val approvedScopesUsers: () -> XdQuery<XdBaseUser> = {
    XdApprovedScope.all().mapDistinct(XdApprovedScope::user)
}
