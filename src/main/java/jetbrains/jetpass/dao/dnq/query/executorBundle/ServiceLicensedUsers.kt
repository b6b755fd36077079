package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

/**
 * Returns an [XdQuery] with all the [XdBaseUser]s
 * that are licensed users of the passed service's license,
 * or an empty query if the service has none.
 */
internal val serviceLicensedUsers: (XdService) -> XdQuery<XdBaseUser> = { service: XdService ->
    service.license?.licensedUsers ?: XdBaseUser.emptyQuery()
}
