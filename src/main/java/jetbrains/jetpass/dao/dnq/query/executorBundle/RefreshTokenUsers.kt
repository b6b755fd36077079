package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct

/**
 * Returns an [XdQuery] with all the [XdUser]s
 * that have stored at least one [XdRefreshToken].
 */
val refreshTokenUsers: () -> XdQuery<XdUser> = {
    XdRefreshToken.all().mapDistinct(XdRefreshToken::user)
}
