package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache

/**
 * Internal visibility keeps the license cache accessor within this module.
 */
internal val licenseCache by bean<HubLicenseCache>()
