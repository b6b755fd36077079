/*
 * Covers the project and resource DAOs as admin and as a plain user. It checks resource creation
 * rules and key lookup, moving resources between projects, project ownership, archiving, merging
 * and deletion, the per-role teams, and the built-in entities that cannot be deleted. Inputs are
 * the item classes defined alongside, and most tests run their whole body inside asAdmin. Each
 * test uses its own keys, so the tests share only the server and its global project.
 */
package jetbrains.jetpass

import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.TestServer.asPrincipal
import jetbrains.jetpass.TestServer.storedUser
import jetbrains.jetpass.TestServer.transaction
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ProjectJobsTest {
    /**
     * Getters, so each use reads the DAO from api at that moment.
     */
    private val projects get() = api.projectDAO
    private val resources get() = api.resourceDAO

    @Test
    fun `resources belong to a service, default their key to the id and are found by key`() = asAdmin {
        val service = api.serviceDAO.create(ServiceItem(serviceKey = "j12-res-svc", serviceName = "J12 Res Svc"))
        val project = projects.create(ProjectItem("J12R"))
        // A resource with no service is refused as an empty field.
        assertThrows<EmptyFieldException> { resources.create(ResourceItem("j12-orphan")) }
        // With a null key, the key is taken from the given id: the resource gets key "j12-res-id".
        val resource = resources.create(ResourceItem(null, "J12 Resource", itemId = "j12-res-id", resourceService = service,
                resourceProject = project, resourceType = "tracker"))
        assertEquals("j12-res-id", resource.key)
        assertEquals(project.id, resource.project?.id)
        // An update with an empty type clears it to null, while the null key leaves the key as it
        // was.
        resources.update(resource.id, ResourceItem(null, resourceType = ""))
        assertNull(resources.get(resource.id)!!.type)
        // Lookup by key finds the resource under its own service, gives null under an unknown
        // service id, and without a service returns every match.
        assertEquals(resource.id, resources.getByKey("j12-res-id", service.id)?.id)
        assertNull(resources.getByKey("j12-res-id", "j12-no-service"))
        assertEquals(listOf(resource.id), resources.getByKey("j12-res-id").toList().map { it.id })
        // A resource removed from its project falls back to the global project, and addResource
        // moves it back.
        projects.removeResource(project.id, resource.id)
        assertEquals(projects.global!!.id, resources.get(resource.id)!!.project?.id)
        projects.addResource(project.id, resource.id)
        assertEquals(project.id, resources.get(resource.id)!!.project?.id)
        val id = resource.id
        resources.delete(id)
        assertNull(resources.get(id))
    }

    @Test
    fun `a plain user may not change a resource of a service it cannot update`() {
        val user = storedUser("j12-res-user")
        val resource = asAdmin {
            val service = api.serviceDAO.create(ServiceItem(serviceKey = "j12-res-svc2", serviceName = "J12 Res Svc2"))
            resources.create(ResourceItem("j12-res-2", resourceService = service))
        }
        asPrincipal(user) {
            // The user holds no right on the service, so both creating a resource for it and
            // renaming an existing one are refused.
            assertThrows<SecurityViolationException> { resources.create(ResourceItem("j12-res-3", resourceService = resource.service)) }
            assertThrows<SecurityViolationException> { resources.update(resource.id, ResourceItem(null, "Renamed")) }
        }
    }

    @Test
    fun `projects are owned by their creator, hide archived ones and keep the global project fixed`() = asAdmin {
        val project = projects.create(ProjectItem("J12P", "J12 Project"))
        // The creating admin becomes the owner, and the project is marked as his favourite.
        assertEquals("admin", project.owner?.login)
        assertEquals(true, project.isMyFavorite)
        val global = projects.global!!
        // The global project's key and archive flag cannot change, but an update that repeats its
        // own key passes.
        assertThrows<DataWriteException> { projects.update(global.id, ProjectItem("OTHER")) }
        assertThrows<DataWriteException> { projects.update(global.id, ProjectItem(archived = true)) }
        projects.update(global.id, ProjectItem(global.key))
        // Archived projects drop out of allItems and reappear with getAllItems(true).
        projects.update(project.id, ProjectItem(archived = true))
        assertTrue(project.id !in projects.allItems.toList().map { it.id })
        assertTrue(project.id in projects.getAllItems(true).toList().map { it.id })
        val other = projects.create(ProjectItem("J12Q"))
        // Merging with the global project keeps the global project's id and removes the other
        // project.
        assertEquals(global.id, projects.merge(listOf(other, global), null, null, null, null, null).id)
        assertNull(projects.get(other.id))
        projects.delete(project.id)
        assertNull(projects.get(project.id))
    }

    @Test
    fun `the deprecated per-role teams add users and groups with their own role`() {
        val user = storedUser("j12-team-user")
        asAdmin {
            val project = projects.create(ProjectItem("J12T"))
            val role = api.roleDAO.create(RoleItem("j12-team-role"))
            val group = api.userGroupDAO.create(GroupItem("J12 Team Group"))
            // The team carries its own role and adds the given user and group to the project under
            // it.
            val team = projects.addTeam(project.id, TeamItem(role, listOf(api.userDAO.get(uuid(user))!!), listOf(group)))
            assertEquals(listOf("j12-team-user"), team.users.toList().map { it.login })
            assertEquals(listOf(group.id), team.groups.toList().map { it.id })
            assertTrue(role.id in projects.getTeams(project.id).toList().map { it.role?.id })
            assertNotNull(projects.getTeam(project.id, role.id))
            // A UserGroup whose id is the project's own team; offering it as a member group of a
            // team is refused with DataWriteException.
            val teamAsGroup = object : jetbrains.jetpass.api.authority.UserGroup by GroupItem(null) { override val id = project.team!!.id }
            assertThrows<DataWriteException> { projects.addTeam(project.id, TeamItem(role, groupItems = listOf(teamAsGroup))) }
        }
    }

    @Test
    fun `the guest, All Users and the global project cannot be deleted`() = asAdmin {
        // A lambda, so the ids can be read again after the failed deletes and compared with the
        // first reading.
        val ids = { listOf(api.userDAO.guest?.id, api.jetPassUserGroupDAO.getRootUserGroup().id, projects.global?.id) }
        val (guest, allUsers, global) = ids()
        assertThrows<DataAccessException> { api.userDAO.delete(guest!!) }
        assertThrows<DataAccessException> { api.jetPassUserGroupDAO.delete(allUsers!!) }
        assertThrows<DataAccessException> { projects.delete(global!!) }
        assertEquals(listOf(guest, allUsers, global), ids())
    }

    @Test
    fun `deleting a project drops its grants and team and moves its resources to the global project`() = asAdmin {
        val project = projects.create(ProjectItem("I19D"))
        val service = api.serviceDAO.create(ServiceItem(serviceKey = "i19-d-svc", serviceName = "I19 D Svc"))
        val resource = resources.create(ResourceItem("i19-d-res", resourceService = service, resourceProject = project))
        // The grant and the team membership are set straight in the model, inside one transaction.
        transaction {
            storedUser("i19-d-user").addRole(XdProject.resolve(project.id)!!, XdRole.developerRole!!)
            XdProject.resolve(project.id)!!.team.users.add(storedUser("i19-d-member"))
        }
        // Deleting the project moves its resource to the global project, drops the user's grant,
        // and leaves the team member out of the global team.
        projects.delete(project.id)
        assertEquals(projects.global!!.id, resources.get(resource.id)!!.project?.id)
        transaction {
            assertTrue(storedUser("i19-d-user").roles.toList().isEmpty())
            assertTrue(!XdRoots.globalProject.team.users.contains(storedUser("i19-d-member")))
        }
    }
}
