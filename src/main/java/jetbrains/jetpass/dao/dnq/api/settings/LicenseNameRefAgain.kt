/*
 * Another reflective reference to XdLicenseSettings.licenseName; it targets the same property as
 * licenseNameRef.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings

import kotlin.reflect.KMutableProperty1

internal val licenseNameRefAgain: KMutableProperty1<XdLicenseSettings, String?> = XdLicenseSettings::licenseName
