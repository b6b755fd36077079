/*
 * Supplier that returns the XdService of the updater's license settings, reading updater.settings
 * again on each invoke.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal class ServiceOfLicenseSettings(private val updater: JetPassSettingsDAO.LicenseSettingsUpdater) : () -> XdService {
    override fun invoke(): XdService = updater.settings.service
}
