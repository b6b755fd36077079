/*
 * Points at the permanent-token property linking a token to its user.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken

val TokenUserProperty = XdPermanentToken::user
