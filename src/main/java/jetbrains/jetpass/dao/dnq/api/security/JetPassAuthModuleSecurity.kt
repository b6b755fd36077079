/*
 * Sets the four permission keys that the JetPassCreateGlobalSecurity base declares for auth module
 * entities, one per operation, each taken from the matching auth provider constant in
 * BuiltinPermission.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

class JetPassAuthModuleSecurity : JetPassCreateGlobalSecurity<XdAuthModule>() {
    override val createPermissionKey: String = BuiltinPermission.createAuthProviderPermissionKey
    override val readPermissionKey: String = BuiltinPermission.readAuthProviderPermissionKey
    override val updatePermissionKey: String = BuiltinPermission.updateAuthProviderPermissionKey
    override val deletePermissionKey: String = BuiltinPermission.deleteAuthProviderPermissionKey
}
