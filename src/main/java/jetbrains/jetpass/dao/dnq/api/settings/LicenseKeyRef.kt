/*
 * Reflective reference to XdLicenseSettings.licenseKey, a nullable String that is read or set on
 * each license settings instance.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings

import kotlin.reflect.KMutableProperty1

internal val licenseKeyRef: KMutableProperty1<XdLicenseSettings, String?> = XdLicenseSettings::licenseKey
