/*
 * Anyone may read widgets, and the query filter passes every widget through unchanged. Create,
 * update and delete all require the low-level JetPass admin permission, checked by canCreate.
 */
package jetbrains.jetpass.dao.dnq.api.widget

import jetbrains.jetpass.dao.dnq.api.security.Security
import jetbrains.jetpass.dao.dnq.api.security.hasPermission
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget
import kotlinx.dnq.query.XdQuery

class JetPassWidgetSecurity : Security<XdWidget> {

    fun canCreate(): Boolean = hasPermission(BuiltinPermission.lowLevelJetPassAdminPermissionKey)

    override fun canRead(xd: XdWidget?): Boolean = true

    override fun canDelete(xd: XdWidget?): Boolean = canCreate()

    override fun canUpdate(xd: XdWidget?): Boolean = canCreate()

    override fun filter(unsecured: XdQuery<XdWidget>): XdQuery<XdWidget> = unsecured
}
