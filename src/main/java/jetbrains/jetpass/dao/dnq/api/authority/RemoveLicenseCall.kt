/*
 * Removes a user's license by running RemoveLicenseTransaction in a DAO transaction, which reads
 * this call's dao, user and license.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.dnq.api.daoTransaction

internal class RemoveLicenseCall(val dao: JetPassUserDAO, val user: User, val license: LicenseSettings) : () -> Unit {
    override fun invoke() {
        dao.container.daoTransaction(eval = RemoveLicenseTransaction(this))
    }
}
