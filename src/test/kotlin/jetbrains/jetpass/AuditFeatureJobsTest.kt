/*
 * Integration tests that run against the shared test server and cover audit events, DAO listeners,
 * the event listener's save latch, feature flags, metrics with the diagnostics dump, key stores
 * and certificates, and the duplicate-user search job. Most steps go through the `api` DAOs inside
 * `asAdmin` or `asPrincipal`, while setup that bypasses the API runs inside `transaction`. Access
 * checks use a user made by `storedUser` and given no role in this file: its reads come back as
 * null or empty, and its writes throw `SecurityViolationException`. The companion's `switched`
 * list and the `SCOPED` and `HIDDEN` flags are shared by the whole class, so every switch of
 * `SCOPED` lands in `switched`.
 */
package jetbrains.jetpass

import java.nio.file.Files
import java.util.SortedMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jetbrains.exodus.core.execution.LatchJob
import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.TestServer.asPrincipal
import jetbrains.jetpass.TestServer.storedUser
import jetbrains.jetpass.TestServer.transaction
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.feature.ScopedFeature
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.Listener
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.dnq.api.event.EventListener
import jetbrains.jetpass.dao.dnq.api.event.JetPassEvent
import jetbrains.jetpass.dao.dnq.api.event.JetPassEventListener
import jetbrains.jetpass.dao.dnq.api.metrics.JetPassMetrics
import jetbrains.jetpass.dao.dnq.api.ssl.JetPassKeyStore
import jetbrains.jetpass.dao.dnq.duplicate.user.FindUserDuplicatesJob
import jetbrains.jetpass.dao.duplicate.user.DuplicateUserCluster
import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.dao.duplicate.user.SearchProgress
import jetbrains.jetpass.pojo.api.feature.SystemFeatureImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesJobListener
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AuditFeatureJobsTest {

    /**
     * Reads every audit event through the event DAO and casts each one to `JetPassEvent` to reach
     * its target id, type and author; the tests here call it inside `asAdmin`.
     */
    private fun events() = api.eventDAO.allItems.toList().map { it as JetPassEvent }

    @Test
    fun `a change is recorded as an audit event with its author and read back by id`() {
        val group = asAdmin { api.userGroupDAO.create(GroupItem("Audited group")) }
        // `single` fails the test if the new group has no CREATE event or has more than one.
        val created = asAdmin { events() }.single { it.targetId == group.id && it.type == "CREATE" }
        // The author is stored as the admin user's uuid, which is read inside a transaction.
        assertEquals(transaction { TestServer.server.admin.uuid }, created.author)
        asAdmin {
            assertEquals(created.targetId, (api.eventDAO.get(created.id) as JetPassEvent).targetId)
            // Ids that match no event give null rather than an exception, whether the id is
            // non-numeric or "0".
            assertNull(api.eventDAO.get("abc"))
            assertNull(api.eventDAO.get("0"))
        }
        // While `EventListener` is suspended, changes leave no audit event. `resume` sits in
        // `finally` so that a failing create can't leave auditing off for the tests that follow.
        EventListener.suspend()
        val unaudited = try { asAdmin { api.userGroupDAO.create(GroupItem("Unaudited group")) } } finally { EventListener.resume() }
        assertTrue(asAdmin { events() }.none { it.targetId == unaudited.id })
    }

    @Test
    fun `audit events need low-level rights to be read and deleted`() {
        asAdmin { api.userGroupDAO.create(GroupItem("Audited then erased")) }
        // Any event id serves here; the test takes the last one listed.
        val id = asAdmin { events().last().id }
        // A user without rights can't see the event and can't delete it, yet the admin below can,
        // and after that `get` gives null.
        asPrincipal(storedUser("audit-reader")) {
            assertNull(api.eventDAO.get(id))
            assertThrows<SecurityViolationException> { api.eventDAO.delete(id) }
        }
        asAdmin {
            api.eventDAO.delete(id)
            assertNull(api.eventDAO.get(id))
        }
    }

    @Test
    fun `a DAO listener hears of the entities created after it subscribed, and not after it left`() {
        // The callbacks are awaited through a latch, so they may run on another thread; the
        // copy-on-write list lets the test thread read what they added.
        val heard = CopyOnWriteArrayList<Event>()
        val latch = CountDownLatch(1)
        val listener = object : Listener<UserGroup> {
            override fun added(event: Event) { heard.add(event); latch.countDown() }
            override fun updated(event: Event) {}
            override fun removed(event: Event) {}
        }
        // A listener that leaves on its first event must not keep the next one from hearing it.
        val oneShot = object : Listener<UserGroup> {
            override fun added(event: Event) { api.jetPassUserGroupDAO.removeListener(this) }
            override fun updated(event: Event) {}
            override fun removed(event: Event) {}
        }
        // `oneShot` is registered first and removes itself during delivery of the same event, so
        // `listener` must still receive that event.
        api.jetPassUserGroupDAO.addListener(oneShot)
        api.jetPassUserGroupDAO.addListener(listener)
        val group = asAdmin { api.userGroupDAO.create(GroupItem("Listened group")) }
        asAdmin { events() }
        // Waits up to 10 seconds for the first `added` callback.
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        // Exactly one event was heard, and it is for this group.
        assertEquals(group.id, (heard.single() as JetPassEvent).targetId)
        api.jetPassUserGroupDAO.removeListener(listener)
        // After `listener` is removed, a second group is created; the 500 ms pause gives a late
        // callback time to show up, and the count must stay at 1.
        asAdmin { api.userGroupDAO.create(GroupItem("Unheard group")); events() }
        Thread.sleep(500)
        assertEquals(1, heard.size)
        // The generic group DAO refuses listeners; only `jetPassUserGroupDAO` accepts them.
        assertThrows<UnsupportedOperationException> { api.userGroupDAO.addListener(listener) }
    }

    @Test
    fun `a forced save interrupted while the flush job holds the latch keeps the interrupt and the job's latch`() {
        val listener = TestServer.server.context.getBean(JetPassEventListener::class.java)
        // Reflection reads the listener bean's private `changesSaver` latch.
        val latch = JetPassEventListener::class.java.getDeclaredField("changesSaver").apply { isAccessible = true }.get(listener) as LatchJob
        // The test holds the latch, so `forceChangesSave` on the other thread has to wait for it.
        latch.acquire()
        try {
            var interrupted = false
            // The saver thread records its own interrupt flag after `forceChangesSave` returns.
            val saver = Thread { listener.forceChangesSave(); interrupted = Thread.currentThread().isInterrupted }.apply { start() }
            // Polls every 10 ms until the thread is parked in WAITING or has ended, so the
            // interrupt hits it while it waits on the latch.
            while (saver.isAlive && saver.state != Thread.State.WAITING) Thread.sleep(10)
            saver.interrupt()
            saver.join(10000)
            assertTrue(interrupted)
            // `tryAcquire` fails because the test still holds the latch: the interrupted save
            // neither released it nor took it over. The `finally` below releases it.
            assertFalse(latch.tryAcquire())
        } finally {
            latch.release()
        }
    }

    @Test
    fun `a feature flag is switched by a low-level admin and is on only for its scopes`() {
        val dao = api.jetPassFeatureDAO
        val member = storedUser("feature-member")
        val other = storedUser("feature-other")
        val group = asAdmin { api.userGroupDAO.create(GroupItem("Feature scope")) }
        // Adds the member to the group directly in the store.
        asAdmin { transaction { XdUserGroup.resolve(group.id)!!.addUser(member) } }
        asAdmin {
            // The flag starts off. Enabling it fires `SCOPED`'s callback once with true, so
            // `switched` reads [true].
            assertFalse(dao.isEnabled(SCOPED.key))
            dao.enable(SCOPED.key)
            assertTrue(dao.isEnabled(SCOPED.key))
            assertEquals(listOf(true), switched)
            // Limits the flag to the single group, passed as an anonymous `ScopedFeature`.
            dao.update(SCOPED.key, object : SystemFeatureImpl(), ScopedFeature {
                override val scopes: Iterable<AuthorityHolder> = listOf(group)
            })
            assertEquals(listOf(group.id), (dao.get(SCOPED.key) as ScopedFeature).scopes!!.map { it.id })
        }
        // The group member sees the flag as on. The other user sees it as off and may not switch
        // it.
        asPrincipal(member) { assertTrue(dao.isEnabled(SCOPED.key)) }
        asPrincipal(other) {
            assertFalse(dao.isEnabled(SCOPED.key))
            assertThrows<SecurityViolationException> { dao.disable(SCOPED.key) }
        }
        asAdmin {
            // For an unknown key `isEnabled` throws, while `isEnabledSafe` answers false.
            assertThrows<ItemNotFoundException> { dao.isEnabled("no-such-feature") }
            assertFalse(dao.isEnabledSafe("no-such-feature"))
            // The hidden flag is left out of `allItems`, and features can't be created through the
            // DAO.
            assertTrue(dao.allItems.toList().none { it.id == HIDDEN.key })
            assertThrows<UnsupportedOperationException> { dao.create(SystemFeatureImpl()) }
        }
    }

    @Test
    fun `metrics are read and the diagnostics dump is written for a low-level reader only`() {
        val dir = Files.createTempDirectory("j15-diagnostics").toFile()
        // The dump is written to a fresh temp directory named by the `jetpass.diagnostics.dir`
        // system property.
        System.setProperty("jetpass.diagnostics.dir", dir.path)
        asAdmin {
            val metrics = api.metricsDAO.get("any") as JetPassMetrics
            assertTrue(metrics.serverStartTime > 0)
            assertNotNull(metrics.memory)
            api.metricsDAO.dumpDiagnostics()
        }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 100 ms for up to 10 seconds until some file in the directory is non-empty;
        // the directory must then hold exactly one file, and it must start with "Diagnostics
        // dump".
        while (dir.listFiles()!!.none { it.length() > 0 } && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(dir.listFiles()!!.single().readText().startsWith("Diagnostics dump"))
        // For a user without rights, metrics are null and the dump throws.
        asPrincipal(storedUser("metrics-reader")) {
            assertNull(api.metricsDAO.get("any"))
            assertThrows<SecurityViolationException> { api.metricsDAO.dumpDiagnostics() }
        }
    }

    /**
     * SMTP settings that carry nothing but a key store with the given id; every other field is
     * null or off.
     */
    private class SmtpKeyStore(storeId: String) : SMTPSettings {
        override val id get() = ""
        override val isEnabled get() = false
        override val host = null
        override val port = null
        override val protocol = null
        override val from = null
        override val login = null
        override val password = null
        override val keyStore = object : KeyStore { override val id = storeId }
    }

    @Test
    fun `key stores and certificates are queried by a low-level reader and key stores linked to SMTP by id`() {
        // The certificate and the key store are created directly in the store, and the store's
        // uuid is kept for the SMTP link.
        val storeId = transaction {
            XdCertificate.new { name = "j15-cert"; disabled = true }
            XdKeyStore.new { name = "j15-store" }.uuid
        }
        asAdmin {
            // Both DAOs take query strings: a name match, and for certificates `not is: enabled`,
            // which finds the disabled one.
            assertEquals(listOf("j15-store"), api.keyStoreDAO.allItems.query("name: j15-store").toList().map { (it as JetPassKeyStore).name })
            assertEquals(1, api.certificateDAO.allItems.query("name: j15-cert and not is: enabled").toList().size)
            api.settingsDAO.update(XdSMTPSettings.TYPE, SmtpKeyStore(storeId))
            assertEquals(storeId, api.settingsDAO.getSMTPSettings().keyStore?.id)
            // Settings whose key store id is empty leave SMTP with no key store.
            api.settingsDAO.update(XdSMTPSettings.TYPE, SmtpKeyStore(""))
            assertNull(api.settingsDAO.getSMTPSettings().keyStore)
        }
        // A user without rights gets an empty key store list.
        asPrincipal(storedUser("store-reader")) { assertTrue(api.keyStoreDAO.allItems.toList().isEmpty()) }
    }

    @Test
    fun `the duplicate search clusters users sharing an e-mail, at NAME_EMAIL only those with alike names`() {
        // Three users share an address that differs only in case (Ann@ and ann@). Two of them have
        // alike logins, and carl does not. dup-bob's address is unique.
        mapOf("dup-ann" to "Ann@example.com", "dup-anna" to "ann@example.com", "carl" to "ann@example.com", "dup-bob" to "bob@example.com")
                .forEach { (login, email) -> storedUser(login).let { transaction { it.profile.setEmail(email, true) } } }
        val manager = TestServer.server.context.getBean(FindUserDuplicatesManager::class.java)
        // Runs the job for `reliability` over all users. It gathers the progress reports and each
        // cluster as a sorted list of logins, and `get` waits up to 10 seconds for the queued job.
        fun search(reliability: Reliability): Pair<List<SearchProgress>, List<List<String>>> {
            val progress = CopyOnWriteArrayList<SearchProgress>()
            val found = CopyOnWriteArrayList<List<String>>()
            val listener = object : FindUserDuplicatesJobListener {
                override fun updateProgress(p: SearchProgress) { progress.add(p) }
                override fun setResults(clusters: SortedMap<Int, DuplicateUserCluster>, user2cluster: Map<String, Int>) {
                    // Resolves each user id to a login inside a transaction and sorts the logins
                    // so the comparison doesn't depend on order.
                    clusters.values.mapTo(found) { cluster -> transaction { cluster.users.map { XdUser.resolve(it.userId)!!.login }.sorted() } }
                }
            }
            FindUserDuplicatesJob(manager, reliability, XdUser.all(), listener).queue().get(10, TimeUnit.SECONDS)
            return progress to found
        }
        val (progress, clusters) = search(Reliability.EMAIL)
        // At EMAIL the three users sharing ann@ form one cluster regardless of case, and dup-bob
        // is in none.
        assertEquals(listOf(listOf("carl", "dup-ann", "dup-anna")), clusters)
        // The last report is `SearchProgress.after(10000)`; every report before it is still in
        // progress.
        assertEquals(SearchProgress.after(10000), progress.last())
        assertTrue(progress.dropLast(1).all { it.isInProgress })
        // At NAME_EMAIL carl drops out, leaving dup-ann and dup-anna.
        assertEquals(listOf(listOf("dup-ann", "dup-anna")), search(Reliability.NAME_EMAIL).second)
    }

    companion object {
        val switched = CopyOnWriteArrayList<Boolean>()
        /**
         * The callback adds each new on/off state to `switched`.
         */
        val SCOPED = FeatureFlag<AuditFeatureJobsTest>("j15-scoped", isScoped = true) { switched.add(it) }
        val HIDDEN = FeatureFlag<AuditFeatureJobsTest>("j15-hidden", isHidden = true)
    }
}
