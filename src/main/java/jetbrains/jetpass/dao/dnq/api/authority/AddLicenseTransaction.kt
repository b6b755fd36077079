/*
 * Attaches a license to a user inside the transaction that AddLicenseCall opens, resolving both
 * API objects to persistent entities and returning the license wrapped back as API settings.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings

internal class AddLicenseTransaction(private val call: AddLicenseCall) : (TransientStoreSession) -> LicenseSettings {
    override fun invoke(session: TransientStoreSession): LicenseSettings {
        val xdUser = call.dao.resolve(call.user, true) as XdBaseUser
        val settingsDAO = call.dao.container.jetPassSettingsDAO
        val xdLicense = settingsDAO.resolve(call.license, true, true) as XdLicenseSettings
        // The resolved entity is linked, not the API object passed in.
        xdUser.licenses.add(xdLicense)
        return wrap(xdLicense, settingsDAO) as LicenseSettings
    }
}
