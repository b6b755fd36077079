/*
 * Restricts access to user details entities through the security of the owning user, which
 * getParentItem reports as the parent. allSecured starts from every XdUser, narrows them by the
 * parent security's read permissions, and then collects the details of the users that remain.
 * filter instead narrows a given details query using the built-in read-user and read-user-self
 * permissions.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.queryOf

class JetPassUserDetailsSecurity : JetPassChildSecurity<XdBaseUserDetails, XdBaseUser>() {
    override val parentSecurity = JetPassUserSecurity()

    override val allSecured: XdQuery<XdBaseUserDetails>
        get() {
            val unsecured = XdUser.all()
            // Holding the full read permission keeps every user. An XdUser principal holding only
            // read-self keeps just itself. Any other principal, or a missing one, gets an empty
            // query.
            val securedUsers = when {
                hasPermission(parentSecurity.readPermissionKey) -> unsecured
                else -> getXdPrincipal(parentSecurity.hubPrincipalManager)
                    ?.let { principal ->
                        when {
                            principal is XdUser && hasPermission(parentSecurity.readSelfPermissionKey) -> {
                                // The membership check keeps the result inside XdUser.all(), so a
                                // principal absent from that query yields nothing.
                                if (unsecured contains principal) {
                                    unsecured.entityType.queryOf(principal)
                                } else {
                                    unsecured.entityType.emptyQuery()
                                }
                            }
                            else -> unsecured.entityType.emptyQuery()
                        }
                    } ?: unsecured.entityType.emptyQuery()
            }
            // Distinct flattening returns each details entity once, even when more than one
            // remaining user leads to it.
            return securedUsers flatMapDistinct XdUser::details
        }

    override fun filter(unsecured: XdQuery<XdBaseUserDetails>): XdQuery<XdBaseUserDetails> {
        return when {
            hasPermission(BuiltinPermission.readUserPermissionKey) -> {
                unsecured
            }
            // With only read-self, the input is intersected with the principal's own details. A
            // principal that is not an XdUser, such as a service, gets an empty query.
            hasPermission(BuiltinPermission.readUserSelfPermissionKey) -> {
                getXdPrincipal(hubPrincipalManager)?.let { user ->
                    when (user) {
                        is XdUser -> unsecured intersect user.details
                        else -> XdBaseUserDetails.emptyQuery()
                    }
                } ?: XdBaseUserDetails.emptyQuery()
            }
            else -> XdBaseUserDetails.emptyQuery()
        }
    }

    override fun getParentItem(xdChild: XdBaseUserDetails?): XdUser? = xdChild?.user
}
