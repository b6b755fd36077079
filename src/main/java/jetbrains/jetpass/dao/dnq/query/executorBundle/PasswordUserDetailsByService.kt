/*
 * Turns a service into a query for the users whose password details name that service as their
 * origin service.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

internal object PasswordUserDetailsByService : (XdService) -> XdQuery<XdUser> {
    override fun invoke(it: XdService): XdQuery<XdUser> {
        // Filters the details first, then maps each one to its user; mapDistinct lists a user with
        // several matching details only once.
        return XdPasswordUserDetails
            .query(XdPasswordUserDetails::originService eq it)
            .mapDistinct(XdPasswordUserDetails::user)
    }
}
