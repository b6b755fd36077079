/*
 * Reflective reference to XdLicenseSettings.licenseName, a nullable String that is read or set on
 * each license settings instance.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings

import kotlin.reflect.KMutableProperty1

internal val licenseNameRef: KMutableProperty1<XdLicenseSettings, String?> = XdLicenseSettings::licenseName
