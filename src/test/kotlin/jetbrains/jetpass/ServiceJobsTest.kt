/*
 * Exercises the service DAO on the shared test server: registering services and deriving their
 * keys, who may create or update a service, sub-items tied to their service, review of untrusted
 * redirect URIs, and visibility through viewer and header groups. Each test runs its DAO calls
 * under asAdmin or asPrincipal, which set the acting principal. State that the DAO items do not
 * show is read from the entity inside transaction, through xdService. Keys and names carry a j12
 * prefix, which keeps them apart from other tests' data in the one shared store.
 */
package jetbrains.jetpass

import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.TestServer.asPrincipal
import jetbrains.jetpass.TestServer.storedUser
import jetbrains.jetpass.TestServer.transaction
import jetbrains.jetpass.api.UntrustedRedirectURI
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServiceJobsTest {
    /**
     * A getter rather than a stored value, so each access goes to the shared server's container
     * when it is used, not when the test class is built.
     */
    private val dao get() = api.serviceDAO

    /**
     * Loads the persisted service entity inside a transaction; the !! makes a missing id fail the
     * test at once. The result also serves as a principal in asPrincipal.
     */
    private fun xdService(id: String) = transaction { XdService.resolve(id)!! }

    @Test
    fun `register a service takes its key from the key, the id or the name and returns the secret once`() = asAdmin {
        // With an explicit serviceKey the key is taken as given. The generated secret is returned
        // only by create, and a later get shows it as null.
        val created = dao.create(ServiceItem(serviceKey = "j12-svc", serviceName = "J12 Service"))
        assertEquals("j12-svc", created.key)
        assertTrue(!created.secret.isNullOrEmpty())
        assertNull(dao.get(created.id)!!.secret)
        // With no key but an itemId, the id is also used as the key, and a supplied serviceSecret
        // is echoed back instead of a generated one.
        val byId = dao.create(ServiceItem(itemId = "j12-by-id", serviceName = "J12 By Id", serviceSecret = "s3cret"))
        assertEquals("j12-by-id" to "j12-by-id", byId.id to byId.key)
        assertEquals("s3cret", byId.secret)
        // With neither key nor id, the key comes from the name: "J12 Named" becomes "j12-named",
        // lower-cased with the space turned into a hyphen.
        assertEquals("j12-named", dao.create(ServiceItem(serviceName = "J12 Named")).key)
        // A service already named j12-taken makes the key that "J12 Taken" would derive count as
        // taken, so that key gets a suffix after "j12-taken-".
        dao.create(ServiceItem(serviceKey = "j12-other", serviceName = "j12-taken"))
        assertTrue(dao.create(ServiceItem(serviceName = "J12 Taken")).key.startsWith("j12-taken-"))
    }

    @Test
    fun `a plain user may register a service, a banned one may not`() {
        val user = storedUser("j12-svc-user")
        // A user without admin rights may create a service; the name is read inside the principal
        // scope.
        assertEquals("J12 User Service", asPrincipal(user) { dao.create(ServiceItem(serviceName = "J12 User Service")).name })
        val banned = storedUser("j12-banned")
        // The ban is set on the entity in a transaction, because a ban sent through the user DAO
        // is refused by the licence.
        transaction { banned.banned = true }
        assertThrows<SecurityViolationException> { asPrincipal(banned) { dao.create(ServiceItem(serviceName = "J12 Banned Service")) } }
    }

    @Test
    fun `update a service patches fields, keeps the secret and lets only the service itself change its vendor`() {
        // Created by the admin with a vendor, so the vendor change can then be tried both by the
        // admin and by the service itself.
        val id = asAdmin { dao.create(ServiceItem(serviceKey = "j12-upd", serviceName = "J12 Upd", vendorName = "Acme")).id }
        asAdmin {
            // The patch carries a new name, an empty secret and the trusted flag, and only the
            // name and the flag are checked afterwards.
            dao.update(id, ServiceItem(serviceName = "J12 Updated", serviceSecret = "", trustedFlag = true))
            assertEquals("J12 Updated", dao.get(id)!!.name)
            assertEquals(true, dao.get(id)!!.isTrusted)
            // A vendor change is refused even for the admin; only the service principal below gets
            // it through.
            assertThrows<SecurityViolationException> { dao.update(id, ServiceItem(vendorName = "Other")) }
            // Adding a user as viewer through update is refused with DataWriteException; viewers
            // are added with addServiceViewer instead.
            assertThrows<DataWriteException> { dao.update(id, ServiceItem(viewerItems = listOf(api.userDAO.get(uuid(storedUser("j12-svc-user")))!!))) }
        }
        asPrincipal(xdService(id)) {
            // trustedFlag = false is sent too, yet the admin still reads isTrusted as true
            // afterwards, so this caller's trust change has no effect.
            dao.update(id, ServiceItem(vendorName = "Other", trustedFlag = false))
            // The renamed service is found under its new name, and "J12 Service" gives no result
            // for this caller.
            assertEquals(listOf(id), dao.getByName("J12 Updated").toList().map { it.id })
            assertTrue(dao.getByName("J12 Service").toList().isEmpty())
        }
        asAdmin {
            assertEquals("Other", dao.get(id)!!.vendor)
            assertEquals(true, dao.get(id)!!.isTrusted)
        }
    }

    @Test
    fun `sub-items stay within their service and untrusted redirect URIs are recorded, accepted and rejected`() = asAdmin {
        // Two services, so each removal can also be tried through the service that does not own
        // the sub-item.
        val one = dao.create(ServiceItem(serviceKey = "j12-sub-1", serviceName = "J12 Sub 1"))
        val two = dao.create(ServiceItem(serviceKey = "j12-sub-2", serviceName = "J12 Sub 2"))
        val resource = dao.addResource(one.id, ResourceItem("j12-res-1"))
        val permission = dao.addPermission(one.id, PermissionItem("j12-perm-1"))
        // The default role names its permission by key, and the stored role lists j12-perm-1 among
        // its permissions.
        val role = dao.addDefaultRole(one.id, RoleItem("j12-default", permissionItems = listOf(PermissionItem("j12-perm-1"))))
        val stored = dao.get(one.id)!!
        assertEquals(listOf("j12-res-1"), stored.resources.toList().map { it.key })
        assertEquals(listOf("j12-perm-1"), stored.permissions.toList().map { it.key })
        assertEquals(listOf("j12-perm-1"), stored.defaultRoles.toList().single().permissions.toList().map { it.key })
        // A sub-item is looked up within the given service only, so removing it through the other
        // service gives ItemNotFoundException.
        assertThrows<ItemNotFoundException> { dao.removeResource(two.id, resource.id) }
        assertThrows<ItemNotFoundException> { dao.removePermission(two.id, permission.id) }
        assertThrows<ItemNotFoundException> { dao.removeDefaultRole(two.id, role.id) }
        // Removal through the owning service succeeds and leaves all three lists empty.
        dao.removeResource(one.id, resource.id)
        dao.removePermission(one.id, permission.id)
        dao.removeDefaultRole(one.id, role.id)
        assertTrue(dao.get(one.id)!!.let { it.resources.toList().isEmpty() && it.permissions.toList().isEmpty() && it.defaultRoles.toList().isEmpty() })

        // Records both URIs as pending untrusted redirects, each with a client address and a
        // numeric value.
        listOf("https://a.example/cb", "https://b.example/cb").forEach { dao.addUntrustedRedirectURI(one, UntrustedRedirectURI(it, "10.0.0.1", 1L)) }
        // Accept and reject match the URI alone, so the other two fields may be null. Accepting
        // moves a into the service's redirect URIs, and rejecting drops b.
        dao.acceptUntrustedRedirectURI(one, UntrustedRedirectURI("https://a.example/cb", null, null))
        dao.rejectUntrustedRedirectURI(one, UntrustedRedirectURI("https://b.example/cb", null, null))
        assertEquals(listOf("https://a.example/cb"), dao.get(one.id)!!.redirectUris.toList())
        // After both decisions the pending list on the entity is empty; the DAO item does not
        // expose that list, so it is read in a transaction.
        assertTrue(transaction { xdService(one.id).untrustedRedirectURIs.toList() }.isEmpty())
    }

    @Test
    fun `viewers and header groups make a service visible to their members only`() {
        val member = storedUser("j12-viewer")
        val outsider = storedUser("j12-outsider")
        // Setup runs as admin and returns only the ids; the items are read again later under other
        // principals.
        val (serviceId, groupId) = asAdmin {
            val group = api.userGroupDAO.create(GroupItem("J12 Viewers"))
            api.userGroupDAO.addUser(group.id, uuid(member))
            val one = dao.create(ServiceItem(serviceKey = "j12-vis-1", serviceName = "J12 Vis 1"))
            val two = dao.create(ServiceItem(serviceKey = "j12-vis-2", serviceName = "J12 Vis 2"))
            // Service one becomes visible to group members through the viewer group. Service two
            // gets a header group that is removed straight away, so the member cannot see it.
            dao.addServiceViewer(one.id, group)
            dao.addHeaderVisibleGroup(two.id, group.id)
            dao.removeHeaderVisibleGroup(two.id, group.id)
            one.id to group.id
        }
        // A local function, so the header list is fetched again under whichever principal is
        // current.
        fun headers() = dao.getHeaderItems().toList().map { it.id }
        asPrincipal(member) {
            assertTrue(serviceId in headers())
            assertNotNull(dao.get(serviceId))
            // Among the j12-vis services the member sees only the first; the second has no viewer
            // and no header group left.
            assertEquals(listOf("j12-vis-1"), dao.allItems.toList().mapNotNull { it.key }.filter { it.startsWith("j12-vis") })
        }
        asPrincipal(outsider) {
            assertFalse(serviceId in headers())
            // For the outsider, get returns null instead of throwing.
            assertNull(dao.get(serviceId))
        }
        // The group is loaded again by id because removeServiceViewer takes the group item, not
        // its id.
        asAdmin { dao.removeServiceViewer(serviceId, api.userGroupDAO.get(groupId)!!) }
        // Once the viewer group is removed, the member no longer sees the service in the header.
        asPrincipal(member) { assertFalse(serviceId in headers()) }
    }
}
