/*
 * Guards settings entities. Creating, updating and deleting need the low-level admin permission,
 * and reading needs its read-only counterpart. canRead lets any XdPublicSettings instance through
 * without that permission.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdSettings
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.queryOf

/**
 * Public settings are readable by everyone, all other settings require the low-level admin read permission.
 */
class JetPassSettingsSecurity : JetPassCreateGlobalSecurity<XdSettings>() {

    override val createPermissionKey = BuiltinPermission.lowLevelJetPassAdminPermissionKey
    override val readPermissionKey = BuiltinPermission.readLowLevelJetPassAdminPermissionKey

    override val updatePermissionKey = BuiltinPermission.lowLevelJetPassAdminPermissionKey

    override val deletePermissionKey = BuiltinPermission.lowLevelJetPassAdminPermissionKey

    override fun canRead(xd: XdSettings?) = xd is XdPublicSettings || hasPermission(readPermissionKey)
    override fun filter(unsecured: XdQuery<XdSettings>): XdQuery<XdSettings> = when {
        // Without the read permission, the intersection keeps at most the root public settings
        // entity. It yields an empty query when the input does not contain that entity.
        hasPermission(readPermissionKey) -> unsecured
        else -> unsecured intersect XdSettings.queryOf(XdRoots.publicSettings)
    }
}
