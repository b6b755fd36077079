/*
 * Access rules for hub features: any caller may read them, none may be deleted through this rule
 * set, and updates need the low-level admin permission. Queries are returned unfiltered, which
 * matches reads being always allowed.
 */
package jetbrains.jetpass.dao.dnq.api.feature

import jetbrains.jetpass.dao.dnq.api.security.Security
import jetbrains.jetpass.dao.dnq.api.security.hasPermission
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature

import kotlinx.dnq.query.XdQuery

class JetPassFeatureSecurity : Security<XdHubFeature> {

    val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()

    private val UPDATE_PERMISSION_KEY : String = BuiltinPermission.lowLevelJetPassAdminPermissionKey

    override fun canRead(xd: XdHubFeature?) = true

    override fun canDelete(xd: XdHubFeature?) = false

    /**
     * The feature argument is ignored, so update rights are the same for every feature.
     */
    override fun canUpdate(xd: XdHubFeature?) = hasPermission(UPDATE_PERMISSION_KEY)

    override fun filter(unsecured: XdQuery<XdHubFeature>) = unsecured
}
