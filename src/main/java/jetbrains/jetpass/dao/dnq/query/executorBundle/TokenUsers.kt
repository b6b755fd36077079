/*
 * Builds a query of the users referenced by permanent tokens.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct

/**
 * mapDistinct lists a user only once, even if several tokens point to them.
 */
val TokenUsers: () -> XdQuery<XdUser> = {
    XdPermanentToken.all().mapDistinct(TokenUserProperty)
}
