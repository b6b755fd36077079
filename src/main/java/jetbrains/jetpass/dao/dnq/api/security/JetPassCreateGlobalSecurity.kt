package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

/**
 * Creating needs the create permission granted globally, not in some project.
 */
abstract class JetPassCreateGlobalSecurity<XD : XdUUIDObject> : JetPassSecurity<XD>(), CreateGlobalSecurity<XD> {
    override fun canCreate() = hasPermission(createPermissionKey)
}
