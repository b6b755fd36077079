package jetbrains.jetpass.dao.dnq.api.authority.details

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassEmailContact
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails

/**
 * Details of a kind that no serializer handles: what every kind has, the owner, the email and the
 * module, each read inside its own legacyTransactional block.
 */
open class JetPassUserDetails(xd: XdBaseUserDetails, container: JetPassDAOContainer) :
    JetPassUUIDItem<XdBaseUserDetails>(xd, container), UserDetails {

    override val user: User get() = legacyTransactional { container.jetPassUserDAO.wrapEntity(xd.user) }

    override val email: JetPassEmailContact? get() = legacyTransactional { xd.email?.let { JetPassEmailContact(it) } }

    override val authModuleName: String get() = legacyTransactional { xd.authSetting.name }
}
