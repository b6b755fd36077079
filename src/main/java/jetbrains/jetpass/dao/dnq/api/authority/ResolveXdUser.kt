/*
 * Turns an API user from a merge into a persistent XdUser: a missing id raises
 * EmptyFieldException, and assertNotGuest rejects guest accounts before the cast.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

internal class ResolveXdUser(private val merge: MergeTransaction) : (User) -> XdUser {
    override fun invoke(user: User): XdUser {
        val dao = merge.dao
        return dao.resolve(user.id ?: throw EmptyFieldException(User::class.java.simpleName, "id"), true, true).let {
            dao.assertNotGuest(it)
            it as XdUser
        }
    }
}
