package jetbrains.jetpass.dao.dnq.api.authority.auth

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassIdItem
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken

/**
 * The id is the entity id, read once at construction. The encoded [token] is known only to the
 * wrapper made when the token is created: the stored secret cannot be read back.
 */
class JetPassPermanentToken(
    xd: XdPermanentToken, container: JetPassDAOContainer, val token: String? = null
) : JetPassIdItem<XdPermanentToken>(xd, container), PermanentToken {

    override val id: String = xd.entity.id.toString()

    override val name: String get() = legacyTransactional { xd.name }

    /**
     * The services the token may call, as far as the caller may read them.
     */
    override val scope: Iterable<Service> get() = legacyTransactional { xd.scopes.toSequence(container.jetPassServiceDAO) }
}
