/*
 * Reflective reference to XdService.license, the nullable XdLicenseSettings linked to a service;
 * get yields null when none is set.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlin.reflect.KMutableProperty1

internal val servicesWithLicense: KMutableProperty1<XdService, XdLicenseSettings?> = XdService::license
