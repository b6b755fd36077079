/*
 * Contract for read, update and delete checks on single entities, and for filtering queries.
 */
package jetbrains.jetpass.dao.dnq.api.security

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

interface Security<XD : XdEntity> {
    fun canRead(xd: XD?): Boolean
    fun canUpdate(xd: XD?): Boolean
    fun canDelete(xd: XD?): Boolean
    fun filter(unsecured: XdQuery<out XD>): XdQuery<XD>
}
