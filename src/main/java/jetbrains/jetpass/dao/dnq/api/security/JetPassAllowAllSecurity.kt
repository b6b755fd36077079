/*
 * Allows every create, read, update and delete check for any entity type, and returns queries
 * unfiltered, only retyped by a cast.
 */
package jetbrains.jetpass.dao.dnq.api.security

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

class JetPassAllowAllSecurity<XD: XdEntity> : CreateGlobalSecurity<XD> {
    override fun canCreate(): Boolean = true
    override fun canRead(xd: XD?): Boolean = true
    override fun canUpdate(xd: XD?): Boolean = true
    override fun canDelete(xd: XD?): Boolean = true
    override fun filter(unsecured: XdQuery<out XD>): XdQuery<XD> = unsecured as XdQuery<XD>
}
