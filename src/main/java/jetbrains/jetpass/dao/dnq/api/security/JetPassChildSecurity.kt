/*
 * Derives a child entity's access rights from its parent's, using the parent lookup and parent
 * security that a subclass supplies. Reading a child needs read access on the parent, while
 * creating, updating and deleting a child all need update access on the parent. filter keeps only
 * the rows that also appear in the subclass's allSecured query.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.intersect

abstract class JetPassChildSecurity<XdChild : XdUUIDObject, XdParent : XdUUIDObject> : Security<XdChild> {

    val hubPrincipalManager: HubPrincipalManager by bean()
    val daoContainer: JetPassDAOContainer by bean()

    abstract val parentSecurity: JetPassSecurity<XdParent>
    abstract val allSecured: XdQuery<XdChild>

    fun canCreate(xdParent: XdParent?): Boolean {
        return parentSecurity.canUpdate(xdParent)
    }

    override fun canRead(xd: XdChild?): Boolean {
        // A null child, or one whose parent can't be resolved, is refused before the parent
        // security is asked.
        val parentItem = getParentItem(xd)
                ?: return false

        return parentSecurity.canRead(parentItem)
    }

    override fun canUpdate(xd: XdChild?): Boolean {
        val parentItem = getParentItem(xd)
                ?: return false

        return parentSecurity.canUpdate(parentItem)
    }

    /**
     * Deleting a child is checked as an update of its parent, so no delete right on the parent is
     * ever needed.
     */
    override fun canDelete(xd: XdChild?): Boolean {
        val parentItem = getParentItem(xd)
                ?: return false

        return parentSecurity.canUpdate(parentItem)
    }

    override fun filter(unsecured: XdQuery<out XdChild>): XdQuery<XdChild> {
        return allSecured.intersect(unsecured)
    }

    protected abstract fun getParentItem(xdChild: XdChild?): XdParent?
}
