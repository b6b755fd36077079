/*
 * Reflective reference to XdLicenseSettings.service; its type is a non-null XdService, so get
 * always returns a service and set requires one.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlin.reflect.KMutableProperty1

internal val licenseServiceRef: KMutableProperty1<XdLicenseSettings, XdService> = XdLicenseSettings::service
