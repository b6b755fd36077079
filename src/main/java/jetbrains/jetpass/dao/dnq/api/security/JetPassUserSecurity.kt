/*
 * Applies user permissions, letting a principal read or update their own user record through
 * separate self keys when it lacks the general ones. canRead and canUpdate fall back to the self
 * check only after the base check fails. filter returns the whole query when the principal has
 * general read access, only the principal's own user when it has read-self access, and an empty
 * query otherwise.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.queryOf

class JetPassUserSecurity : JetPassCreateGlobalSecurity<XdBaseUser>() {

    override val createPermissionKey: String = BuiltinPermission.createUserPermissionKey
    override val readPermissionKey: String = BuiltinPermission.readUserPermissionKey
    override val updatePermissionKey: String = BuiltinPermission.updateUserPermissionKey
    override val deletePermissionKey: String = BuiltinPermission.deleteUserPermissionKey

    val readSelfPermissionKey: String = BuiltinPermission.readUserSelfPermissionKey
    val updateSelfPermissionKey: String = BuiltinPermission.updateUserSelfPermissionKey

    /**
     * && binds tighter than ||, so the fallback needs both isSelf and the read-self permission.
     */
    override fun canRead(xd: XdBaseUser?): Boolean = super.canRead(xd) || isSelf(xd) && hasPermission(readSelfPermissionKey)

    override fun canUpdate(xd: XdBaseUser?): Boolean = super.canUpdate(xd) || isSelf(xd) && hasPermission(updateSelfPermissionKey)

    override fun filter(unsecured: XdQuery<out XdBaseUser>): XdQuery<XdBaseUser> = filterUsers(unsecured)

    /**
     * reified XD lets the is-check test the principal against the query's element subtype, not
     * only XdBaseUser.
     */
    private inline fun <reified XD : XdBaseUser> filterUsers(unsecured: XdQuery<out XD>): XdQuery<XD> {
        val xdPrincipal = getXdPrincipal(hubPrincipalManager)
        return when {
            hasPermission(readPermissionKey) -> unsecured
            xdPrincipal is XD && hasPermission(readSelfPermissionKey) -> {
                when {
                    // The contains check means filtering never adds the principal when it is
                    // absent from the input query.
                    unsecured.contains(xdPrincipal) -> unsecured.entityType.queryOf(xdPrincipal)
                    else -> unsecured.entityType.emptyQuery()
                }
            }
            else -> unsecured.entityType.emptyQuery()
        }
    }

    fun canReadAll() = hasPermission(readPermissionKey)
    /**
     * A null user is never treated as self, even if no principal is resolved.
     */
    fun isSelf(xd: XdBaseUser?) = xd != null && xd == getXdPrincipal(hubPrincipalManager)

}
