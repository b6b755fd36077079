/*
 * Builds, with no arguments, a query for the users who have password details that name some origin
 * service.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

internal object UsersWithOriginService : () -> XdQuery<XdUser> {
    override fun invoke(): XdQuery<XdUser> {
        // Details with a null origin service are left out, and mapDistinct lists each remaining
        // user only once.
        return XdPasswordUserDetails
            .query(XdPasswordUserDetails::originService ne null)
            .mapDistinct(XdPasswordUserDetails::user)
    }
}
