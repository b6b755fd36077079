/*
 * True when any given user counts the address as verified; an empty list gives false.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

internal class EmailVerifiedCheck(private val xdUsers: List<XdUser>) : (String) -> Boolean {
    override fun invoke(email: String): Boolean {
        return xdUsers.any { it.isVerifiedEmail(email) }
    }
}
