/*
 * Body of RemoveLicenseCall: resolves the call's API user and license to persistent entities
 * through the user and settings DAOs, then unlinks that license from the user's licenses.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings

internal class RemoveLicenseTransaction(private val call: RemoveLicenseCall) : (TransientStoreSession) -> Unit {
    override fun invoke(session: TransientStoreSession) {
        val xdUser = call.dao.resolve(call.user, true) as XdBaseUser
        val settingsDAO = call.dao.container.jetPassSettingsDAO
        val xdLicense = settingsDAO.resolve(call.license, true, true) as XdLicenseSettings
        xdUser.licenses.remove(xdLicense)
    }
}
