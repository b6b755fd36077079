/*
 * Exposes a persisted XdBaseRole through the Role interface by reading key, name, description and
 * permissions from the entity inside legacyTransactional blocks. Permissions are returned as
 * wrappers from the container's permission DAO.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseRole

class JetPassRole(
    xd: XdBaseRole, container: JetPassDAOContainer
) : JetPassUUIDItem<XdBaseRole>(xd, container), Role
{
    override fun getKey(): String = legacyTransactional { xd.key }

    override fun getName(): String = legacyTransactional { xd.name }

    override fun getDescription(): String? = legacyTransactional { xd.description }

    @Deprecated(
        "Team roles exist no more. The participation in a project depends now on the explicit team membership.",
        ReplaceWith("false")
    )
    // Always returns false. Per the deprecation text, project participation now depends on
    // explicit team membership.
    override fun isTeamRole() = false

    override fun getPermissions(): Sequence<Permission> = legacyTransactional {
        // Each permission entity is wrapped by the container's permission DAO while the
        // transaction is open.
        xd.permissions.toSequence(container.jetPassPermissionDAO)
    }
}
