/*
 * Exercises the server's permission rules through its DAOs and cache beans. It covers the per-user
 * permission cache and its background updater, and the licence-based filter that drops non-admin
 * permissions. It also checks that a non-admin cannot hand out rights he lacks, and that reduce
 * detection blocks removing rights the acting user would need to undo the change. Helpers resolve
 * permissions and create roles and projects as admin, and build a manager who holds the role,
 * group, project and user management permissions on the global project. refused asserts both the
 * exception type and its code. Each test creates its own users, projects and roles under distinct
 * keys, so the tests share only the running TestServer and its global project.
 */
package jetbrains.jetpass.permissions

import jetbrains.jetpass.GroupItem
import jetbrains.jetpass.ProjectItem
import jetbrains.jetpass.RoleItem
import jetbrains.jetpass.TestServer
import jetbrains.jetpass.projectRole
import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.TestServer.asPrincipal
import jetbrains.jetpass.TestServer.storedUser
import jetbrains.jetpass.TestServer.transaction
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.UserFriendlySecurityViolationException
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.dnq.api.APIInvocationContext
import jetbrains.jetpass.dao.dnq.api.permissionCache.LicenseValidityBasedPermissionFilterFactory
import jetbrains.jetpass.dao.dnq.api.permissionCache.PERMISSION_REDUCE_DETECTION_ENABLED
import jetbrains.jetpass.dao.dnq.api.permissionCache.PermissionCacheUpdaterImpl
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.eq
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows


class PermissionJobsTest {
    /**
     * Read on each use, so beans always come from the current server's context.
     */
    private val context get() = TestServer.server.context
    private val cache get() = context.getBean(PermissionCache::class.java)

    /**
     * Resolves a server permission by key as admin; an unknown key throws ItemNotFoundException,
     * as the role tests show.
     */
    private fun permission(key: String) = asAdmin { api.permissionDAO.resolveHubPermission(key) }


    private fun uuid(user: XdUser) = transaction { user.uuid }

    /**
     * Resolves every given key to a permission first, then creates the role holding them all as
     * admin.
     */
    private fun role(key: String, vararg permissionKeys: String) = asAdmin { api.roleDAO.create(RoleItem(key, permissionItems = permissionKeys.map { permission(it) })) }

    private fun project(key: String) = asAdmin { api.projectDAO.create(ProjectItem(key)) }

    /**
     * Fetches the global project through the DAO by the uuid of XdGlobalProject.instance, again on
     * every access.
     */
    private val global get() = asAdmin { api.projectDAO.get(transaction { XdGlobalProject.instance.uuid })!! }

    /** A plain user who may manage roles, groups, teams and grants everywhere, but holds no other right. */
    private fun manager(login: String): XdUser = storedUser(login).also { user ->
        val keys = with(BuiltinPermission) {
            arrayOf(readServicePermissionKey, readRolePermissionKey, updateRolePermissionKey, readProjectPermissionKey, updateProjectPermissionKey,
                    createProjectRolePermissionKey, deleteProjectRolePermissionKey, readGroupPermissionKey, updateGroupPermissionKey,
                    readUserPermissionKey, updateUserPermissionKey)
        }
        // Grants them through a role named after the login on the global project, which makes them
        // count in every project.
        asAdmin { api.userDAO.addRole(uuid(user), projectRole(global, role("$login-role", *keys))) }
    }

    /**
     * The reified type lets assertThrows check the exact subtype; the code is compared too, and
     * the exception is returned for further checks such as its parameters.
     */
    private inline fun <reified E : DataAccessException> refused(code: String, noinline block: () -> Unit): E =
            assertThrows<E>(block).also { assertEquals(code, it.code) }

    @Test
    fun `J38 the cache answers from granted roles in the latest API version and is refreshed on changes`() {
        val user = storedUser("j13-reader")
        val readProject = permission(BuiltinPermission.readProjectPermissionKey)
        val readGroup = permission(BuiltinPermission.readGroupPermissionKey)
        val project = project("J13C")
        val role = role("j13-cache-role", BuiltinPermission.readProjectPermissionKey)
        // The grant is kept so its id can be revoked later in the test.
        val granted = asAdmin { api.userDAO.addRole(uuid(user), projectRole(project, role)) }
        // The lookup runs under APIVersion.INITIAL, and the next assertion checks that cache.user
        // leaves the thread's API version as it found it; the saved version is restored
        // afterwards.
        val saved = APIInvocationContext.apiVersion
        APIInvocationContext.apiVersion = APIVersion.INITIAL
        val query = cache.user(uuid(user))
        assertEquals(APIVersion.INITIAL, APIInvocationContext.apiVersion)
        APIInvocationContext.apiVersion = saved
        // The role grants readProject only in J13C: access to that project is true, global access
        // is false, and the accessible set is exactly that one project.
        assertTrue(query.withPermission(readProject.id).toProject(project.id).canAccess())
        assertFalse(query.withPermission(readProject.id).canAccessGlobal())
        assertEquals(setOf(project.id), query.withPermission(readProject.id).accessibleProjectsUnordered)
        // contains works as a superset check: the admin's rights cover the user's, but not the
        // other way round.
        assertTrue(cache.user(uuid(TestServer.server.admin)).contains(query))
        assertFalse(query.contains(cache.user(uuid(TestServer.server.admin))))

        // A permission added to the role shows up at once in a fresh cache.user lookup, and the
        // revoked grant drops the earlier right.
        asAdmin { api.roleDAO.addPermission(role, readGroup) }
        assertTrue(cache.user(uuid(user)).withPermission(readGroup.id).toProject(project.id).canAccess())
        asAdmin { api.userDAO.removeRole(uuid(user), granted.id) }
        assertFalse(cache.user(uuid(user)).withPermission(readProject.id).toProject(project.id).canAccess())

        val updater = context.getBean(PermissionCacheUpdaterImpl::class.java)
        // Short delays let the updater finish a reinit quickly enough for the waits below.
        updater.delay = 10
        updater.afterSuspendDelay = 10
        // After a reinit the calculation completes; while suspended, waitForCalculation reports
        // false.
        updater.fireReinit("j13")
        assertTrue(updater.waitForCalculation())
        updater.suspend()
        assertFalse(updater.waitForCalculation())
        updater.resume()
        // After resume, the test polls every 20 ms for up to five seconds until a calculation
        // completes again.
        val until = System.currentTimeMillis() + 5000
        while (!updater.waitForCalculation() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(updater.waitForCalculation())
    }

    @Test
    fun `J39 without a licence only the admin permissions count and the filter is renewed on permission changes`() {
        // The filter lets through only the permissions that count without a licence.
        val factory = context.getBean(LicenseValidityBasedPermissionFilterFactory::class.java)
        // The custom permission is created straight in the model under the root service, bypassing
        // the DAO; only its uuid is kept.
        val custom = asAdmin { transaction {
            XdPermission.new { key = "j13-custom"; name = "J13 Custom"; service = XdRoots.rootService }.uuid
        } }
        val user = storedUser("j13-licensed")
        val project = project("J13L")
        val role = asAdmin { api.roleDAO.create(RoleItem("j13-licence-role", permissionItems = listOf(permission(BuiltinPermission.readUserPermissionKey),
                api.permissionDAO.get(custom)!!))) }
        val filter = asAdmin { factory.createFilter() }
        assertTrue(filter.isPermissionAllowed(permission(BuiltinPermission.readUserPermissionKey).id))
        assertFalse(filter.isPermissionAllowed(custom))
        // With no permission change in between, the factory returns the very same filter instance.
        assertSame(filter, asAdmin { factory.createFilter() })
        // Not even the admin holds a permission the filter drops, so he cannot grant it.
        refused<UserFriendlySecurityViolationException>("extend_permission_project_role_no_project_permission") {
            asAdmin { api.userDAO.addRole(uuid(user), projectRole(project, role)) }
        }

        // Renaming the key in the model counts as a permission change, so the next call builds a
        // new filter, which still rejects the custom permission.
        asAdmin { transaction { XdPermission.query(XdPermission::uuid eq custom).first().key = "j13-custom-renamed" } }
        val renewed = asAdmin { factory.createFilter() }
        assertNotSame(filter, renewed)
        assertFalse(renewed.isPermissionAllowed(custom))
    }

    @Test
    fun `J40 a plain user cannot give rights he lacks`() {
        val manager = manager("j13-manager")
        val other = storedUser("j13-other")
        val project = project("J13E")
        val createService = BuiltinPermission.createServicePermissionKey
        // The strong role carries createService, which the manager lacks; the weak one carries
        // readUser, which he holds.
        val strong = role("j13-strong", createService)
        val weak = role("j13-weak", BuiltinPermission.readUserPermissionKey)
        asAdmin { api.userDAO.addRole(uuid(other), projectRole(project, weak)) }
        // The strong role is also held by a group and by the project's team, so adding a user to
        // either would pass it on.
        val group = asAdmin { api.userGroupDAO.create(GroupItem("J13 Strong")).also { api.userGroupDAO.addRole(it.id, projectRole(project, strong)) } }
        val team = asAdmin { api.projectTeamDAO.get(api.projectDAO.get(project.id)!!.team!!.id)!! }
        // The team role is granted through the JetPass-specific team DAO, reached by casting api.
        asAdmin { (api as jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer).jetPassProjectTeamDAO.addRole(team.id, projectRole(project, strong)) }

        asPrincipal(manager) {
            // Every route by which the manager could pass on createService is refused with its own
            // code: adding it to a role, granting the strong role, and joining the group or the
            // team that holds it.
            refused<UserFriendlySecurityViolationException>("extend_permission_role_permission_no_project_permission") {
                api.roleDAO.addPermission(weak, permission(createService))
            }
            refused<UserFriendlySecurityViolationException>("extend_permission_project_role_no_project_permission") {
                api.userDAO.addRole(uuid(other), projectRole(project, strong))
            }
            refused<UserFriendlySecurityViolationException>("extend_permission_group_user_less_permission_then_group") {
                api.userGroupDAO.addUser(group.id, uuid(other))
            }
            refused<UserFriendlySecurityViolationException>("extend_permission_team_user_less_permission_then_team") {
                api.projectTeamDAO.includeUser(team.id, uuid(other))
            }
            // Rights the manager does hold go through: readRole is among his keys, and weak
            // contains only readUser.
            api.roleDAO.addPermission(weak, permission(BuiltinPermission.readRolePermissionKey))
            api.userDAO.addRole(uuid(other), projectRole(project, weak))
        }
        asAdmin {
            val child = api.userGroupDAO.create(GroupItem("J13 Child")).also { api.userGroupDAO.addSubgroup(group.id, it.id) }
            // child is already a subgroup of group, so making group a subgroup of child would
            // close a cycle and is refused.
            refused<DataAccessException>("group-cycle") { api.userGroupDAO.addSubgroup(child.id, group.id) }
        }
        // Without a principal the DAOs refuse to read; a write made in the model itself meets the constraint.
        val xdWeak = transaction { XdRole.query(XdRole::key eq "j13-weak").first() }
        val untrusted = transaction { XdService.new("j13-untrusted", "J13 Untrusted") }
        // Runs the same model write with no principal and with an untrusted service as principal,
        // and checks that the refusal message names the matching reason.
        for ((principal, reason) in listOf(null to "you are not authenticated", untrusted to "principal service is not trusted")) {
            asPrincipal(principal) {
                val refusal = assertThrows<Exception> {
                    transaction { xdWeak.permissions.add(XdPermission.query(XdPermission::key eq createService).first()) }
                }
                assertTrue("because $reason" in refusal.message!!, refusal.message)
            }
        }
    }

    @Test
    fun `J41 with reduce detection a plain user cannot drop rights he would need to undo it`() {
        val manager = manager("j13-reducer")
        val other = storedUser("j13-reduced")
        val project = project("J13R")
        val deleteUser = permission(BuiltinPermission.deleteUserPermissionKey)
        val role = role("j13-reduce-role", BuiltinPermission.deleteUserPermissionKey, BuiltinPermission.readUserPermissionKey)
        val granted = asAdmin { api.userDAO.addRole(uuid(other), projectRole(project, role)) }
        val group = asAdmin { api.userGroupDAO.create(GroupItem("J13 Reduce")).also {
            api.userGroupDAO.addRole(it.id, projectRole(project, role))
            api.userGroupDAO.addUser(it.id, uuid(other))
        } }
        asPrincipal(manager) {
            // The flag is switched on only for these calls, and the finally block turns it off
            // even if an assertion fails, so later tests run without reduce detection.
            PERMISSION_REDUCE_DETECTION_ENABLED.set(true)
            try {
                val lost = refused<DataAccessException>("reduce-permission-remove-permission-from-role") {
                    api.roleDAO.removePermission(role, deleteUser)
                }
                // The parameters name the lost permission by its display name under the key
                // permissions.
                assertEquals(mapOf("permissions" to deleteUser.name), lost.parameters)
                refused<DataAccessException>("reduce-permission-revoke-project-role") { api.userDAO.removeRole(uuid(other), granted.id) }
                refused<DataAccessException>("reduce-permission-remove-user-from-group") { api.userGroupDAO.removeUser(group.id, uuid(other)) }
            } finally {
                PERMISSION_REDUCE_DETECTION_ENABLED.set(false)
            }
            // With detection off again, the very revocation refused above succeeds.
            api.userDAO.removeRole(uuid(other), granted.id)
        }
    }
}
