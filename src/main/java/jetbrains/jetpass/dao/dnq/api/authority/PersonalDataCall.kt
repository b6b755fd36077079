/*
 * Returns a user's personal data as rows of strings; a non-XdUser entity fails the cast.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

internal class PersonalDataCall(private val xdUser: XdBaseUser) : () -> List<List<String>> {
    override fun invoke(): List<List<String>> {
        return (xdUser as XdUser).personalData
    }
}
