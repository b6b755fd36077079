/*
 * Gates low-level entities of any type behind two built-in permissions: reading and query
 * filtering check the read key, while create, update and delete check the modify key. The entity
 * passed in is never inspected.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

class JetPassLowLevelAccessSecurity<XD : XdEntity> : Security<XD> {
    val modifyPermissionKey = BuiltinPermission.lowLevelJetPassAdminPermissionKey
    val readPermissionKey = BuiltinPermission.readLowLevelJetPassAdminPermissionKey

    fun canCreate() = hasPermission(modifyPermissionKey)

    override fun canRead(xd: XD?) = hasPermission(readPermissionKey)

    override fun canUpdate(xd: XD?) = hasPermission(modifyPermissionKey)

    override fun canDelete(xd: XD?) = hasPermission(modifyPermissionKey)

    /**
     * Returns the whole query unchanged when the read key is granted, and otherwise an empty query
     * of the same entity type, so a caller gets all rows or none.
     */
    override fun filter(unsecured: XdQuery<out XD>): XdQuery<XD> {
        val hasPermission = hasPermission(readPermissionKey)

        @Suppress("UNCHECKED_CAST")
        return if (hasPermission) unsecured as XdQuery<XD> else emptyQuery(unsecured.entityType)
    }
}
