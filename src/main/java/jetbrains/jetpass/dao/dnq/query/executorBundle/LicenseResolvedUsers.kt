package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

/**
 * Returns an [XdQuery] with all the [XdBaseUser]s
 * that have [XdLicenseSettings.licensedUsers] property
 * set with the [XdLicenseSettings] resolved by the passed ID.
 */
internal val licenseResolvedUsers: (String) -> XdQuery<XdBaseUser> = { id: String ->
    XdLicenseSettings.resolve(id)?.licensedUsers ?: XdBaseUser.emptyQuery()
}
