package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.permissionCache.PermissionScope
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

// Permission checks for the current principal. The server itself (the root service, see
// HubPrincipalManager.runAsRoot) may do everything; without a principal nothing is permitted.

private val principalManager by bean<HubPrincipalManager>()
private val dao by bean<JetPassDAOContainer>()

/**
 * The entity of the current principal: a user (the guest included) or a service; null when there
 * is none.
 */
fun getXdPrincipal(hubPrincipalManager: HubPrincipalManager): XdAuthorityHolder? = hubPrincipalManager.getXdPrincipal()

/**
 * Whether the current principal holds the permission with the key: in the project when one is
 * given, and otherwise globally, i.e. for the whole server.
 */
fun hasPermission(key: String, project: XdProject? = null): Boolean = legacyTransactional {
    when (val principal = principalManager.getXdPrincipal()) {
        null -> false
        XdRoots.rootService -> true
        else -> permissionScope(principal, key)?.let { scope ->
            scope.canAccessGlobal() || project != null && scope.toProject(project.uuid).canAccess()
        } ?: false
    }
}

/**
 * Whether the current principal holds the permission globally or in at least one project.
 */
fun hasPermissionInSomeProject(key: String): Boolean = legacyTransactional {
    when (val principal = principalManager.getXdPrincipal()) {
        null -> false
        XdRoots.rootService -> true
        else -> permissionScope(principal, key)?.let { scope ->
            scope.canAccessGlobal() || scope.accessibleProjectsUnordered.isNotEmpty()
        } ?: false
    }
}

/**
 * The server's own permission with the key.
 */
fun resolvePermission(key: String): Permission = dao.jetPassPermissionDAO.resolveHubPermission(key)

/**
 * Where the principal holds the permission; null for a principal that holds no permissions and
 * for a key no permission has.
 */
private fun permissionScope(principal: XdAuthorityHolder, key: String): PermissionScope? {
    val query = when (principal) {
        is XdBaseUser -> dao.jetPassUserDAO.getPermissionQuery(principal.uuid)
        is XdService -> dao.jetPassServiceDAO.getPermissionQuery(principal.uuid)
        else -> return null
    }
    val permission = try {
        resolvePermission(key)
    } catch (e: ItemNotFoundException) {
        return null
    }
    return query.withPermission(permission.id)
}

/**
 * Runs [block] for a user principal. Without a principal the result is [noUserValue]; for another
 * principal, such as a service, it is [nonUserPrincipalValue].
 */
fun <T> checkPermission(noUserValue: T, nonUserPrincipalValue: T, block: (XdBaseUser) -> T): T =
    when (val principal = principalManager.getXdPrincipal()) {
        null -> noUserValue
        is XdBaseUser -> block(principal)
        else -> nonUserPrincipalValue
    }

/**
 * A yes-or-no check of a user principal; the server itself passes, other principals do not.
 */
fun checkPermission(block: (XdBaseUser) -> Boolean): Boolean =
    checkPermission(false, principalManager.getXdPrincipal() == XdRoots.rootService, block)

/**
 * Narrows [unsecured] for a user principal. The server itself sees it whole; without a principal
 * or for another one it is empty.
 */
@Suppress("UNCHECKED_CAST")
fun <XD : XdEntity> checkPermission(unsecured: XdQuery<out XD>, block: (XdBaseUser) -> XdQuery<out XD>): XdQuery<XD> {
    val unsecuredQuery = unsecured as XdQuery<XD>
    return checkPermission(
        unsecuredQuery.entityType.emptyQuery(),
        if (principalManager.getXdPrincipal() == XdRoots.rootService) unsecuredQuery else unsecuredQuery.entityType.emptyQuery()
    ) { block(it) as XdQuery<XD> }
}
