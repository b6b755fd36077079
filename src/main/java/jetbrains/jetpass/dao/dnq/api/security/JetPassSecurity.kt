/*
 * Base permission checks for entities, driven by four permission keys that subclasses supply.
 * Read, update and delete call hasPermission with the key and the project from getProjectFor. That
 * project is null unless a subclass overrides getProjectFor. Query filtering is all-or-nothing,
 * based on the read key alone.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import mu.KLogging

abstract class JetPassSecurity<XD : XdUUIDObject> : Security<XD> {

    abstract val createPermissionKey: String
    abstract val readPermissionKey: String
    abstract val updatePermissionKey: String
    abstract val deletePermissionKey: String

    /**
     * Both collaborators come from the SpringUtils.bean delegate rather than from the constructor.
     */
    val daoContainer : JetPassDAOContainer by SpringUtils.bean()
    val hubPrincipalManager : HubPrincipalManager by SpringUtils.bean()

    /**
     * A null entity is never readable. canUpdate and canDelete still call hasPermission for null,
     * with a null project.
     */
    override fun canRead(xd: XD?)   = (xd != null) && hasPermission(readPermissionKey, getProjectFor(xd))

    override fun canUpdate(xd: XD?) = hasPermission(updatePermissionKey, getProjectFor(xd))

    override fun canDelete(xd: XD?) = hasPermission(deletePermissionKey, getProjectFor(xd))

    /**
     * The check does not look at individual entities: with the read permission the query is
     * returned unchanged, and without it an empty query of the same entity type is returned.
     */
    override fun filter(unsecured: XdQuery<out XD>) : XdQuery<XD> {
        return if (hasPermission(readPermissionKey)) {
            @Suppress("UNCHECKED_CAST")
            unsecured as XdQuery<XD>
        } else {
            emptyQuery(unsecured.entityType)
        }
    }

    /**
     * Returns [XdProject] if the
     * scope is not global and the entity relates to exactly one project.
     */
    protected open fun getProjectFor(xd: XD?) : XdProject? = null

    companion object: KLogging()
}
