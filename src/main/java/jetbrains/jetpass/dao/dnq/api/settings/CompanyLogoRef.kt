/*
 * Reflective reference to XdPublicSettings.companyLogo; callers pass a settings instance to get or
 * set its nullable XdFile.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings

import kotlin.reflect.KMutableProperty1

internal val companyLogoRef: KMutableProperty1<XdPublicSettings, XdFile?> = XdPublicSettings::companyLogo
