/*
 * Checks, as admin, that the shared test server works: a group can be created and read back, a new
 * user is refused for lack of a licence, and the admin account is found by a login query.
 */
package jetbrains.jetpass

import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.dao.api.LicenseViolationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StartTest {

    @Test
    fun `the started server serves its admin, creates groups and refuses new users without a licence`() = asAdmin {
        val group = api.userGroupDAO.create(GroupItem("Start group"))
        assertEquals("Start group", api.userGroupDAO.get(group.id)?.name)
        assertThrows<LicenseViolationException> { api.userDAO.create(UserItem("newcomer", "New Comer")) }
        assertEquals(listOf("admin"), api.userDAO.allItems.query("login: admin").toList().map { it.login })
    }
}
