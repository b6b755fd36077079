package jetbrains.jetpass.dao.dnq.api.authority.auth

import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassIdItem
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope

/**
 * The id is the entity id, read once at construction; removal resolves it back to the entity.
 */
class JetPassApprovedScope(xd: XdApprovedScope, container: JetPassDAOContainer) : JetPassIdItem<XdApprovedScope>(xd, container), ApprovedScope {
    override val id: String = xd.entity.id.toString()
}
