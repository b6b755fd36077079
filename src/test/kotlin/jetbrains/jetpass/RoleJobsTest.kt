/*
 * Covers the role and permission DAOs and project-scoped grants. It builds a role's permission set
 * one by one, per service and by merging roles, resolves server permissions by key, and grants a
 * role in a project to a user and revokes it. keys reads a role's permission keys as a set, so the
 * counts in the assertions are counts of distinct keys.
 */
package jetbrains.jetpass

import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.TestServer.asPrincipal
import jetbrains.jetpass.TestServer.storedUser
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.FieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.UserFriendlySecurityViolationException
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RoleJobsTest {
    private val roles get() = api.roleDAO

    /**
     * Runs without asAdmin of its own, so each caller must already be inside asAdmin.
     */
    private fun permission(key: String) = api.permissionDAO.resolveHubPermission(key)

    private fun keys(roleId: String) = roles.get(roleId)!!.permissions.toList().map { it.key }.toSet()

    @Test
    fun `roles take permissions one by one, by service and by merge`() = asAdmin {
        val readUser = permission(BuiltinPermission.readUserPermissionKey)
        val role = roles.create(RoleItem("j12-role", "J12 Role", permissionItems = listOf(readUser)))
        assertEquals(setOf(readUser.key), keys(role.id))
        // An update with a null key adds to the permission list rather than replacing it: readUser
        // plus readGroup gives 2 keys.
        roles.update(role.id, RoleItem(null, permissionItems = listOf(permission(BuiltinPermission.readGroupPermissionKey))))
        assertEquals(2, keys(role.id).size)
        // Removing readUser and adding readRole leaves exactly readGroup and readRole.
        roles.removePermission(role, readUser)
        roles.addPermission(role, permission(BuiltinPermission.readRolePermissionKey))
        assertEquals(setOf(BuiltinPermission.readGroupPermissionKey, BuiltinPermission.readRolePermissionKey), keys(role.id))

        // The service brings j12-a and j12-b, and its default role for this key lists only j12-a.
        val service = api.serviceDAO.create(ServiceItem(serviceKey = "j12-role-svc", serviceName = "J12 Role Svc",
                permissionItems = listOf(PermissionItem("j12-a"), PermissionItem("j12-b"))))
        api.serviceDAO.addDefaultRole(service.id, RoleItem("j12-role", permissionItems = listOf(PermissionItem("j12-a"))))
        // Adding the service's permissions gives 2 + 2 = 4 keys and removing them gives 2; after
        // adding them again, resetting to the service defaults keeps only j12-a, so 3 keys remain.
        roles.addServicePermissions(role.id, service.id)
        assertEquals(4, keys(role.id).size)
        roles.removeServicePermissions(role.id, service.id)
        assertEquals(2, keys(role.id).size)
        roles.addServicePermissions(role.id, service.id)
        roles.resetPermissions(role.id, service.id)
        assertEquals(setOf(BuiltinPermission.readGroupPermissionKey, BuiltinPermission.readRolePermissionKey, "j12-a"), keys(role.id))

        val other = roles.create(RoleItem("j12-role-other", permissionItems = listOf(readUser)))
        // The merge keeps the first role's id under the new key, takes over readUser from the
        // other role and deletes the other role.
        val merged = roles.merge(listOf(role, other), "j12-merged", "J12 Merged", "both")
        assertEquals(role.id to "j12-merged", merged.id to merged.key)
        assertTrue(readUser.key in keys(role.id))
        assertNull(roles.get(other.id))
        val developer = roles.getByName("Developer").toList().single()
        val third = roles.create(RoleItem("j12-role-third"))
        // When the built-in Developer role takes part, its id survives even though it is listed
        // second.
        assertEquals(developer.id, roles.merge(listOf(third, developer), null, null, null).id)
        assertThrows<DataAccessException> { roles.merge(emptyList(), "k", "n", null) }
        roles.delete(role.id)
        assertNull(roles.get(role.id))
    }

    @Test
    fun `the permission DAO finds permissions by key and resolves the server permissions`() = asAdmin {
        api.serviceDAO.create(ServiceItem(serviceKey = "j12-perm-svc", serviceName = "J12 Perm Svc",
                permissionItems = listOf(PermissionItem(BuiltinPermission.readUserPermissionKey, "Shadow"))))
        // Two permissions now share the readUser key, the built-in one and the shadow;
        // resolveHubPermission still returns the one whose service id is asserted here.
        assertEquals(2, api.permissionDAO.getByKey(BuiltinPermission.readUserPermissionKey).toList().size)
        assertEquals("0-0-0-0-0", permission(BuiltinPermission.readUserPermissionKey).service?.id)
        assertThrows<ItemNotFoundException> { permission("j12-no-such-permission") }
        // Makes the body, and with it the test method, return Unit, since JUnit Jupiter runs only
        // void test methods.
        Unit
    }

    @Test
    fun `a role granted in a project gives its permissions there and is revoked again`() {
        val user = storedUser("j12-grantee")
        val userId = uuid(user)
        val readProject = asAdmin { permission(BuiltinPermission.readProjectPermissionKey) }
        val (project, other, role) = asAdmin {
            Triple(api.projectDAO.create(ProjectItem("J12G")), api.projectDAO.create(ProjectItem("J12H")),
                    roles.create(RoleItem("j12-reader", permissionItems = listOf(readProject,
                            permission(BuiltinPermission.readRolePermissionKey), permission(BuiltinPermission.readUserPermissionKey)))))
        }
        val developer = asAdmin { roles.getByName("Developer").toList().single() }
        val granted = asAdmin {
            // The first grant names the role only by its key; granting the same role in the same
            // project again returns the existing grant's id.
            val first = api.userDAO.addRole(userId, projectRole(project, RoleItem("j12-reader")))
            assertEquals(first.id, api.userDAO.addRole(userId, projectRole(project, role)).id)
            assertTrue(api.userDAO.hasPermission(userId, readProject, project))
            assertFalse(api.userDAO.hasPermission(userId, readProject, other))
            // A null project gives false even though the user holds the permission in one project.
            assertFalse(api.userDAO.hasPermission(userId, readProject, null as jetbrains.jetpass.api.security.Project?))
            // A project that does not exist is refused as a field error.
            assertThrows<FieldException> { api.userDAO.addRole(userId, projectRole(ProjectItem("j12-none", itemId = "j12-none"), role)) }
            first
        }
        asPrincipal(user) {
            // The user can read only the project where readProject was granted.
            assertNotNull(api.projectDAO.get(project.id))
            assertNull(api.projectDAO.get(other.id))
            // The user holds no right to grant roles, so even a self-grant of Developer is refused
            // with this code.
            val refused = assertThrows<UserFriendlySecurityViolationException> { api.userDAO.addRole(userId, projectRole(project, developer)) }
            assertEquals("no_add_role_permission_is_given", refused.code)
        }
        asAdmin {
            // A grant id is revoked only from the user who holds it; under the admin it is not
            // found.
            assertThrows<ItemNotFoundException> { api.userDAO.removeRole(uuid(TestServer.server.admin), granted.id) }
            api.userDAO.removeRole(userId, granted.id)
            assertFalse(api.userDAO.hasPermission(userId, readProject, project))
        }
    }
}
