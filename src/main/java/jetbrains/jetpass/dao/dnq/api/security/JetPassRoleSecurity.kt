/*
 * Maps the create, read, update and delete checks for roles to the built-in role permission keys.
 * The permission checks themselves come from the generic global-creation security base.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

class JetPassRoleSecurity : JetPassCreateGlobalSecurity<XdRole>() {
    override val createPermissionKey = BuiltinPermission.createRolePermissionKey
    override val readPermissionKey = BuiltinPermission.readRolePermissionKey
    override val updatePermissionKey = BuiltinPermission.updateRolePermissionKey
    override val deletePermissionKey = BuiltinPermission.deleteRolePermissionKey
}
