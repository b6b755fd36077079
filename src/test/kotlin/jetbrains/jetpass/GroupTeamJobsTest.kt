/*
 * Covers user groups, project teams and user details through the shared test server's DAOs, run as
 * admin except in blocks that switch to a plain or project principal. The group helper turns a
 * name and optional icon, auto-join flag, parent, members and project into a UserGroup input; user
 * and project store backing records in a transaction and hand back a DAO item or uuids; userIds
 * reduces a group to a set of member ids. A team is reached through projectTeamDAO by its uuid and
 * through the legacy userGroupDAO, which lists it as a group with the id suffix _team unless
 * NEW_TEAMS is requested.
 */
package jetbrains.jetpass

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.TestServer.asPrincipal
import jetbrains.jetpass.TestServer.storedUser
import jetbrains.jetpass.TestServer.transaction
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.Listener
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.dnq.api.security.ProjectTeamDaoException
import jetbrains.jetpass.dao.dnq.api.withAPIVersion
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** An auth module the tests attach user details to; the tree has no concrete module of its own. */
class XdJ10AuthModule(entity: Entity) : XdAuthModule(entity) {
    /**
     * The companion is the entity type behind XdJ10AuthModule.new, which the details test calls to
     * store a module.
     */
    companion object : XdUUIDObjectNaturalEntityType<XdJ10AuthModule>()

    override val credentialsType get() = Credentials::class.java
    /**
     * Both methods return null, so the module authenticates no one; the tests only use its name.
     */
    override fun authenticate(credentials: Credentials): UserDetails? = null
    override fun deserialize(json: String?): UserDetails? = null
}

class GroupTeamJobsTest {
    /**
     * Square size-by-size PNG as a data URI, the form the icon field takes in these tests.
     */
    private fun png(size: Int) = "data:image/png;base64," + Base64.getEncoder().encodeToString(
            ByteArrayOutputStream().also { ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())

    /**
     * Decodes everything after the first comma and reads the width; a null URI fails on the !!.
     */
    private fun width(dataUri: String?) = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(dataUri!!.substringAfter(",")))).width

    /**
     * Delegates to GroupItem for name and parent and overrides the other four properties; the null
     * and empty defaults leave those parts unset in the input.
     */
    private fun group(name: String, icon: String? = null, autoJoin: Boolean? = null, parent: UserGroup? = null, users: List<User> = emptyList(), project: Project? = null) =
            object : UserGroup by GroupItem(name, parent = parent) {
                override val project get() = project
                override val iconUrl get() = icon
                override val isAutoJoin get() = autoJoin
                override val users get() = users
            }

    /**
     * The uuid is read in a transaction, then looked up through the DAO to get its API item.
     */
    private fun user(login: String) = api.userDAO.getNotNull(transaction { storedUser(login).uuid })

    /**
     * The key is passed twice; returns the project uuid and the uuid of the team that comes with
     * it.
     */
    private fun project(key: String) = transaction { XdProject.new(null, key, key).let { it.uuid to it.team.uuid } }

    private fun userIds(g: UserGroup) = g.users.map { it.id }.toSet()

    /**
     * The Unit type argument makes each expression-bodied test return Unit, as JUnit requires of
     * test methods.
     */
    @Test
    fun `J18 groups are created with icons, patched and deleted into the root group, in the rules of the group permissions`() = asAdmin<Unit> {
        val dao = api.jetPassUserGroupDAO
        val bob = user("j10-bob")
        val created = dao.create(group("J10 Icons", png(256), users = listOf(bob)))
        val icon = dao.getNotNull(created.id).iconUrl
        // A 256-pixel icon is stored 128 pixels wide.
        assertEquals(128, width(icon))
        assertEquals(setOf(bob.id), userIds(dao.getNotNull(created.id)))
        dao.update(created.id, group("J10 Icons", png(256)))
        // Sending a fresh 256-pixel icon again leaves the stored URI equal to the earlier one.
        assertEquals(icon, dao.getNotNull(created.id).iconUrl)
        dao.update(created.id, group("J10 Icons 2", ""))
        // An empty string clears the icon to null, while the new name is applied in the same
        // update.
        assertNull(dao.getNotNull(created.id).iconUrl)
        assertEquals("J10 Icons 2", dao.getNotNull(created.id).name)

        val allUsers = dao.getRootUserGroup()
        assertTrue(allUsers.isAllUsers)
        // The All Users group rejects a changed auto-join flag, a parent and explicit members.
        assertThrows<DataWriteException> { dao.update(allUsers.id, group(allUsers.name!!, autoJoin = !allUsers.isAutoJoin!!)) }
        assertThrows<DataWriteException> { dao.update(allUsers.id, group(allUsers.name!!, parent = created)) }
        assertThrows<DataWriteException> { dao.update(allUsers.id, group(allUsers.name!!, users = listOf(bob))) }

        val (projectId, _) = project("J10Groups")
        val project = api.projectDAO.getNotNull(projectId)
        // j10-pm is system-admin in this one project only.
        transaction { storedUser("j10-pm").addRole(XdProject.resolve(projectId)!!, XdRole.query(XdRole::key eq "system-admin").first()) }
        asPrincipal(storedUser("j10-pm")) {
            // Without a project, j10-pm may neither create a group nor delete one; a group tied to
            // the project can be created, then updated and deleted.
            assertThrows<SecurityViolationException> { dao.create(group("J10 Refused")) }
            assertThrows<SecurityViolationException> { dao.delete(created.id) }
            val inProject = dao.create(group("J10 In Project", project = project))
            dao.update(inProject.id, group("J10 In Project 2"))
            dao.delete(inProject.id)
        }
        dao.delete(created.id)
        assertNull(dao[created.id])
        // Bob, the only member of the deleted group, is still listed in the root group.
        assertTrue(bob.id in userIds(dao.getRootUserGroup()))
    }

    @Test
    fun `J19 users and subgroups join and leave groups, and a subgroup cycle is refused`() = asAdmin<Unit> {
        val dao = api.jetPassUserGroupDAO
        val carol = user("j10-carol")
        val parent = dao.create(group("J10 Parent"))
        val child = dao.create(group("J10 Child"))
        assertEquals(carol.id, dao.addUser(child.id, carol.id).id)
        dao.addSubgroup(parent.id, child.id)
        assertEquals(listOf(child.id), dao.getNotNull(parent.id).subgroups.map { it.id })
        // Carol is a member of child only, yet shows up in parent's users through the subgroup,
        // while parent's ownUsers stays empty.
        assertEquals(setOf(carol.id), userIds(dao.getNotNull(parent.id)))
        assertTrue(dao.getNotNull(parent.id).ownUsers.none())
        // Making parent a subgroup of its own child would close a cycle, so it is refused.
        assertThrows<DataAccessException> { dao.addSubgroup(child.id, parent.id) }
        dao.removeUser(child.id, carol.id)
        dao.removeSubgroup(parent.id, child.id)
        assertTrue(dao.getNotNull(parent.id).subgroups.none())
        assertTrue(dao.getNotNull(child.id).users.none())
    }

    @Test
    fun `J20 merge keeps the group with most users and refuses All Users and empty lists`() = asAdmin<Unit> {
        val dao = api.jetPassUserGroupDAO
        val dan = user("j10-dan")
        val erin = user("j10-erin")
        val small = dao.create(group("J10 Small", users = listOf(dan)))
        val big = dao.create(group("J10 Big", users = listOf(dan, erin)))
        // J10 Missing was never created; big has two users to small's one, so big's id survives,
        // renamed to the second argument, and small is gone.
        val merged = dao.merge(listOf(small, big, group("J10 Missing")), "J10 Merged", "both", null, null, null)
        assertEquals(big.id, merged.id)
        assertEquals("J10 Merged", merged.name)
        assertNull(dao[small.id])
        assertEquals(setOf(dan.id, erin.id), userIds(merged))
        // A one-group merge hands back that group.
        assertEquals(merged.id, dao.merge(listOf(merged), null, null, null, null, null).id)
        // Any list with the All Users group is refused, as is an empty one.
        assertThrows<DataWriteException> { dao.merge(listOf(merged, dao.getRootUserGroup()), null, null, null, null, null) }
        assertThrows<DataAccessException> { dao.merge(emptyList(), null, null, null, null, null) }
    }

    @Test
    fun `J21 the legacy view shows teams as groups, falls back to them and refuses group-only writes on them`() = asAdmin<Unit> {
        val dao = api.userGroupDAO
        val frank = user("j10-frank")
        val (_, teamId) = project("J10View")
        // The team of project J10View is listed as a group named J10View Team, with the team uuid
        // plus _team as id.
        assertTrue(dao.allItems.any { it.name == "J10View Team" && it.id == teamId + "_team" })
        // Looking up the bare team uuid also answers with the suffixed id.
        assertEquals(teamId + "_team", dao[teamId]?.id)
        assertNotNull(dao.getFirstByName("J10View Team"))
        withAPIVersion(APIVersion.NEW_TEAMS) {
            assertNull(dao[teamId])
            assertTrue(dao.allItems.none { it.name == "J10View Team" })
        }
        // addUser on the team id lands the user in the team's ownUsers.
        assertEquals(frank.id, dao.addUser(teamId, frank.id).id)
        assertTrue(api.projectTeamDAO.getNotNull(teamId).ownUsers.any { it.id == frank.id })
        dao.removeUser(teamId, frank.id)
        assertTrue(api.projectTeamDAO.getNotNull(teamId).ownUsers.none())
        val g = dao.create(group("J10 Into Team", users = listOf(frank)))
        // Update, delete, subgroup and merge calls on a team are all refused as writes, and
        // listeners are unsupported.
        assertThrows<DataWriteException> { dao.update(teamId, group("x")) }
        assertThrows<DataWriteException> { dao.delete(teamId) }
        assertThrows<DataWriteException> { dao.addSubgroup(teamId, g.id) }
        assertThrows<DataWriteException> { dao.merge(listOf(g, dao.getNotNull(teamId)), null, null, null, null, null) }
        assertThrows<UnsupportedOperationException> { dao.addListener(object : Listener<UserGroup> { override fun added(e: Event) {}; override fun updated(e: Event) {}; override fun removed(e: Event) {} }) }
        val g2 = dao.create(group("J10 Team Members", users = listOf(frank)))
        api.projectTeamDAO.includeGroup(teamId, g2.id)
        // With frank already reaching the team through g2, uniformlyAddUser leaves the team's
        // ownUsers empty.
        transaction { dao.uniformlyAddUser(teamId, XdUser.resolve(frank.id)!!) }
        assertTrue(api.projectTeamDAO.getNotNull(teamId).ownUsers.none())
        // The two-argument delete removes g, and frank is still among the team's users afterwards.
        dao.delete(g.id, teamId)
        assertNull(api.jetPassUserGroupDAO[g.id])
        assertTrue(api.projectTeamDAO.getNotNull(teamId).users.any { it.id == frank.id })
    }

    @Test
    fun `J22 teams take and drop users and groups, absorb groups and live only with their project`() = asAdmin<Unit> {
        val teams = api.projectTeamDAO
        val groups = api.jetPassUserGroupDAO
        val gina = user("j10-gina")
        val hank = user("j10-hank")
        val (projectId, teamId) = project("J10Team")
        transaction { XdUser.resolve(gina.id)!!.addRole(XdProject.resolve(projectId)!!, XdRole.developerRole!!) }
        teams.includeUser(teamId, gina.id)
        // Including gina in the team drops her direct role in this project.
        assertTrue(transaction { XdUser.resolve(gina.id)!!.roles.toList().none { it.project.uuid == projectId } })
        val g = groups.create(group("J10 Team Group", users = listOf(hank)))
        teams.includeGroup(teamId, g.id)
        assertEquals(setOf(gina.id, hank.id), teams.getNotNull(teamId).users.map { it.id }.toSet())
        // Hank is a member only through the group, so removing him as a user is refused.
        assertThrows<DataWriteException> { teams.removeUser(teamId, hank.id) }
        // Removing the group with true keeps hank on as an own user, as the ownUsers check below
        // shows.
        teams.removeGroup(teamId, g.id, true)
        teams.removeUser(teamId, gina.id)
        assertEquals(listOf(hank.id), teams.getNotNull(teamId).ownUsers.map { it.id })
        assertEquals(teamId, teams.getByName("J10Team Team").single().id)

        val absorbed = groups.create(group("J10 Absorbed", users = listOf(gina)))
        // The All Users group can't be absorbed; an ordinary group's members become the team's own
        // users.
        assertThrows<ProjectTeamDaoException> { teams.absorbGroups(teams.getNotNull(teamId), true, listOf(groups.getRootUserGroup())) }
        teams.absorbGroups(teams.getNotNull(teamId), true, listOf(absorbed))
        assertTrue(teams.getNotNull(teamId).ownUsers.any { it.id == gina.id })
        // Teams can't be created or deleted through the team DAO.
        assertThrows<UnsupportedOperationException> { teams.create(teams.getNotNull(teamId)) }
        assertThrows<UnsupportedOperationException> { teams.delete(teamId) }
        // A plain user may not change team membership.
        asPrincipal(storedUser("j10-plain")) { assertThrows<DataAccessException> { teams.includeUser(teamId, gina.id) } }
    }

    @Test
    fun `J23 details are persisted, attached, kept from the guest and removed only from their owner`() = asAdmin<Unit> {
        // Only the name of the new module is kept; details refer to it by that name.
        val module = transaction { XdJ10AuthModule.new { name = "J10 module" }.name }
        val ivy = user("j10-ivy")
        val jack = user("j10-jack")
        val input = object : UserDetails {
            override val id get() = ""
            override val user get() = ivy
            override val email get() = null
            override val authModuleName get() = module
        }
        // With an empty id, addUserDetails stores new details for ivy.
        val added = api.userDAO.addUserDetails(ivy.id, input)
        assertEquals(module, added.authModuleName)
        assertEquals(ivy.id, added.user.id)
        assertEquals(listOf(added.id), api.userDetailsDAO.allItems.filter { it.user.id == ivy.id }.map { it.id }.toList())
        val guest = api.userDAO.allItems.single { it.isGuest == true }
        // For the guest, the call hands back the very input object.
        assertSame(input, api.userDAO.addUserDetails(guest.id, input))
        // Jack doesn't own these details, so removing them from jack leaves them in place.
        api.userDAO.removeUserDetails(jack.id, added.id)
        assertNotNull(api.userDetailsDAO[added.id])
        val existing = object : UserDetails by input { override val id get() = added.id }
        // Passing the stored id moves the existing details to jack, who can then remove them for
        // good.
        assertEquals(jack.id, api.userDAO.addUserDetails(jack.id, existing).user.id)
        api.userDAO.removeUserDetails(jack.id, added.id)
        assertNull(api.userDetailsDAO[added.id])
        val again = api.userDAO.addUserDetails(ivy.id, input)
        // A plain user may not remove details, even ivy's own.
        asPrincipal(storedUser("j10-plain")) { assertThrows<DataAccessException> { api.userDAO.removeUserDetails(ivy.id, again.id) } }
        assertEquals(ivy.id, api.userDetailsDAO.getNotNull(again.id).user.id)
        // Deletes the test's module, found by name, through the auth module DAO.
        api.authModuleDAO.delete(transaction { XdAuthModule.all().toList().single { it.name == module }.uuid })
    }
}
