/*
 * Checks the DAO container of the shared test server through its api object: how DAOs and type
 * names are looked up, which create, read and update calls are refused, how the requested API
 * version is scoped, what the privileged runner runs as, and how user lists are queried. Each DAO
 * call sits inside an asAdmin, asPrincipal or transaction block that sets who acts or opens
 * storage. Only J4's users have logins starting with j4, so J4's prefix queries match just its own
 * two users.
 */
package jetbrains.jetpass

import jetbrains.gap.filter.query.context.execute.UnknownFieldException
import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.TestServer.asPrincipal
import jetbrains.jetpass.TestServer.server
import jetbrains.jetpass.TestServer.storedUser
import jetbrains.jetpass.TestServer.transaction
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.dnq.api.OnBehalfOfDefaultServiceRunner
import jetbrains.jetpass.dao.dnq.api.isApiRequested
import jetbrains.jetpass.dao.dnq.api.withAPIVersion
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ContainerJobsTest {

    /**
     * assertSame compares identity, so a getter that built a new DAO on each call would fail;
     * getAPIType is expected to hand back an unknown name unchanged, and an unknown key to give no
     * entity types.
     */
    @Test
    fun `J1 the container hands out one DAO per kind and maps entity types to API types`() {
        assertSame(api.userDAO, api.userDAO)
        assertSame(api.jetPassUserGroupDAO, api.jetPassUserGroupDAO)
        assertEquals("User", api.getAPIType("User"))
        assertEquals("NoSuchType", api.getAPIType("NoSuchType"))
        assertTrue("User" in api.getEntityTypes("USER"))
        assertTrue(api.getEntityTypes("nothing").none())
        val guest = asAdmin { api.userDAO.guest!! }
        // The raw guest entity from XdRoots is converted inside transaction, and the id it yields
        // must match the guest the DAO returns.
        assertEquals(guest.id, transaction { api.convert(XdRoots.guest!!.entity) })
    }

    @Test
    fun `J2 CRUD refuses null items, plain users and duplicates, and hides unknown ids`() {
        asAdmin {
            assertThrows<DataAccessException> { api.jetPassUserGroupDAO.create(null, true) }
            assertNull(api.userDAO.get("no-such-id"))
            assertThrows<ItemNotFoundException> { api.userDAO.getNotNull("no-such-id") }
            val id = api.userDAO.getNotNull(transaction { storedUser("j2").uuid }).id
            // The admin login already exists, so renaming j2 to it breaks login uniqueness.
            assertThrows<NotUniqueFieldException> { api.userDAO.update(id, UserItem("admin")) }
        }
        // Outside asAdmin, the plain user j2 may not create a group.
        assertThrows<SecurityViolationException> { asPrincipal(storedUser("j2")) { api.userGroupDAO.create(GroupItem("j2 group")) } }
    }

    @Test
    fun `J3 the API version is scoped and the privileged runner runs as root`() {
        // The version flag holds only inside the withAPIVersion block and is off again after it.
        assertTrue(!isApiRequested(APIVersion.NEW_TEAMS))
        withAPIVersion(APIVersion.NEW_TEAMS) { assertTrue(isApiRequested(APIVersion.NEW_TEAMS)) }
        assertTrue(!isApiRequested(APIVersion.NEW_TEAMS))
        val teams = asAdmin { api.userGroupDAO.allItems.toList().map { it.name } }
        val groups = asAdmin { withAPIVersion(APIVersion.NEW_TEAMS) { api.userGroupDAO.allItems.toList().map { it.name } } }
        assertTrue("Global Team" in teams && "Global Team" !in groups, "$teams / $groups")
        val runner = server.context.getBean(OnBehalfOfDefaultServiceRunner::class.java)
        val principals = server.context.getBean(HubPrincipalManager::class.java)
        // The kind of create refused to a plain user in J2 succeeds inside runner.eval, and the
        // runner also supplies a current principal when no block sets one.
        assertTrue(asPrincipal(storedUser("j3")) { runner.eval { api.userGroupDAO.create(GroupItem("j3 group")).name } } == "j3 group")
        assertTrue(runner.eval { principals.currentPrincipal != null })
    }

    @Test
    fun `J4 lists filter, sort, page and refuse unknown fields`() = asAdmin {
        // Created in reverse order, so the ascending result below comes from the sort, not from
        // insertion order.
        storedUser("j4b"); storedUser("j4a")
        val users = api.userDAO.allItems
        assertEquals(listOf("j4a", "j4b"), users.query("loginStartsWith: j4").orderBy("login", true).toList().map { it.login })
        assertEquals(listOf("j4b"), users.query("loginStartsWith: j4").orderBy("login", false).take(1).toList().map { it.login })
        // Two users match the prefix and the not clause drops j4a, leaving 1.
        assertEquals(1, users.query("loginStartsWith: j4 and not login: j4a").size())
        assertTrue(users.query("is: guest").toList().single().isGuest == true)
        assertThrows<UnknownFieldException> { users.query("nosuchfield: x").toList() }
        // The block is evaluated against the assist result for the partial query login: adm; a
        // null error means it was accepted.
        assertTrue(api.userDAO.evalWithQueryAssist("login: adm") { error == null })
    }
}
