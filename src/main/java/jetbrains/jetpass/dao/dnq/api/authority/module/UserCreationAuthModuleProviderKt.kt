/*
 * Exposes a HubLicenseCache from the SpringUtils.bean delegate as an internal top-level property
 * of this package.
 */
@file:JvmName("UserCreationAuthModuleProviderKt")

package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache

internal val licenseCache by SpringUtils.bean<HubLicenseCache>()
