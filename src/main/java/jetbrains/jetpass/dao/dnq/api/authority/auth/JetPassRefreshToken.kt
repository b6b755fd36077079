package jetbrains.jetpass.dao.dnq.api.authority.auth

import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassIdItem
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken

/**
 * The id is the entity id, read once at construction; removal resolves it back to the entity.
 */
class JetPassRefreshToken(xd: XdRefreshToken, container: JetPassDAOContainer) : JetPassIdItem<XdRefreshToken>(xd, container), RefreshToken {
    override val id: String = xd.entity.id.toString()
}
