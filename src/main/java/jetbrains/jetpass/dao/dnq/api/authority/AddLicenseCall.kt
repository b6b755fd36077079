package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.dnq.api.daoTransaction

internal class AddLicenseCall(val dao: JetPassUserDAO, val user: User, val license: LicenseSettings) : () -> LicenseSettings {
    override fun invoke(): LicenseSettings {
        // Runs inside a DAO transaction and returns the license settings AddLicenseTransaction gives.
        return dao.container.daoTransaction(eval = AddLicenseTransaction(this))
    }
}
