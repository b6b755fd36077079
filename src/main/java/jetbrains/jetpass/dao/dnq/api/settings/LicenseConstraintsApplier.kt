/*
 * No-argument callback that, when invoked, passes the updater's settings to its DAO's
 * licenseCache.applyConstraints.
 */
package jetbrains.jetpass.dao.dnq.api.settings

internal class LicenseConstraintsApplier(private val updater: JetPassSettingsDAO.LicenseSettingsUpdater) : () -> Unit {
    override fun invoke() {
        updater.dao.licenseCache.applyConstraints(updater.settings)
    }
}
