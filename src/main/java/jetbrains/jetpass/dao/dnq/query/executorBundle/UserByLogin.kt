/*
 * Maps a login to a query for the users whose login details hold a login equal to it.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

internal object UserByLogin : (String) -> XdQuery<XdUser> {
    override fun invoke(it: String): XdQuery<XdUser> {
        // mapDistinct turns the matching details into their users and lists each user only once.
        return XdLoginUserDetails
            .query(XdLoginUserDetails::login eq it)
            .mapDistinct(XdLoginUserDetails::user)
    }
}
