/*
 * Reports whether a stored user-creation auth module allows new users by reading its
 * createNewUsers flag.
 */
package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.api.authority.module.UserCreationAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdUserCreationAuthModule

open class JetPassUserCreationAuthModule<XD : XdUserCreationAuthModule>(xd: XD, container: JetPassDAOContainer) : JetPassBaseAuthModule<XD>(xd, container), UserCreationAuthModule {
    override val isAllowedCreateNewUsers
        get() = transaction {
            xd.createNewUsers
        }
}
