/*
 * Integration tests for auth modules: creating, updating and deleting them with auto-join groups,
 * checking credentials, logging in through the server's own password modules and through an
 * external sign-in server, the one-time error messages, password strength, and throttling by
 * username and by IP address. `passwordModule` creates a module and stores users with the shared
 * `password` in it. `failedCodes` expects an aggregate login failure and reads its messages back
 * through the token. Tests that change server-wide state (limiter settings, the strength policy,
 * disabled modules, created modules) restore it in `finally` blocks.
 */
package jetbrains.jetpass

import java.lang.management.ManagementFactory
import javax.management.Attribute
import javax.management.ObjectName
import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.TestServer.asPrincipal
import jetbrains.jetpass.TestServer.storedUser
import jetbrains.jetpass.TestServer.transaction
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.api.settings.BlockedKeys
import jetbrains.jetpass.api.settings.ThrottlingSettings
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.auth.module.dnq.authentication.login.ErrorMessage
import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule
import jetbrains.jetpass.core.lang.Try
import jetbrains.jetpass.dao.api.LicenseViolationException
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.authority.login.AggregateAuthenticationException
import jetbrains.jetpass.dao.dnq.throttling.ThrottlingException
import jetbrains.jetpass.dao.dnq.throttling.UsernameRateLimiter
import jetbrains.jetpass.dao.dnq.throttling.defaultLeakyBucketMapSettings
import jetbrains.jetpass.dao.dnq.throttling.inetAddress.InetAddressMap
import jetbrains.jetpass.dao.dnq.throttling.inetAddress.InetAddressRateLimiter
import jetbrains.jetpass.pojo.api.settings.BlockedKeysImpl
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.ExternalUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdHttpPasswordAuthModule
import kotlinx.dnq.query.toList
import signin.SignInServer
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** An auth module item as an API client sends it. */
class ModuleItem(private val moduleName: String?, override val ordinal: Int? = null, override val isDisabled: Boolean? = null,
                 groups: List<UserGroup>? = null, override val id: String = "") : AuthModule {
    /**
     * The name may be null, and the update in `users log in through the modules…` uses that to
     * switch only the disabled state.
     */
    override fun getName() = moduleName
    override val accountsSize get() = 0
    /**
     * Null when no groups are given.
     */
    override val autoJoinGroups: Sequence<UserGroup>? = groups?.asHubSequence()
}

class AuthJobsTest {
    private val dao get() = api.authModuleDAO
    /**
     * The single password given to every user that `passwordModule` stores.
     */
    private val password = "Kx9#vq2!Lm_7"

    /** A module of the server's own logins, with [logins] stored in it (all with [password]). */
    private fun passwordModule(name: String, vararg logins: String): AuthModule = asAdmin { dao.create(ModuleItem(name)) }.also { module ->
        logins.forEach { login ->
            val user = storedUser(login)
            transaction {
                // Each login gets password details that are linked to the module and added to the
                // user's details; `setPassword` stores the password.
                XdPasswordUserDetails.new { this.login = login; authSetting = XdAuthModule.resolve(module.id)!!; user.details.add(this) }.setPassword(password)
            }
        }
    }

    /** The codes of the one-time messages a failed login left. */
    private fun failedCodes(login: () -> Any): List<String> {
        val e = assertThrows<AggregateAuthenticationException> { login() }
        // Every failed login here surfaces as `hub-auth-login-failed`. The detailed codes are
        // one-time messages read back through `errorListToken`.
        assertEquals("hub-auth-login-failed", e.code)
        return dao.getMessages(e.errorListToken)!!.map { it.code }
    }

    @Test
    fun `auth modules are created, updated, joined to groups, looked up and deleted`() = asAdmin {
        val group = api.userGroupDAO.create(GroupItem("Module joiners"))
        val module = dao.create(ModuleItem("Own logins", 7, false, listOf(group)))
        // Name, ordinal and disabled state come back exactly as created.
        assertEquals(listOf("Own logins", 7, false), dao.get(module.id)!!.let { listOf(it.name, it.ordinal, it.isDisabled) })
        assertEquals(listOf("Module joiners"), module.autoJoinGroups!!.toList().map { it.name })
        // Fields left null in the update item keep their stored values: the ordinal stays 7, while
        // the name and the disabled state change.
        dao.update(module.id, ModuleItem("Own accounts", isDisabled = true))
        assertEquals(listOf("Own accounts", 7, true), dao.get(module.id)!!.let { listOf(it.name, it.ordinal, it.isDisabled) })
        val type = transaction { XdAuthModule.resolve(module.id)!!.type }
        assertTrue(dao.getByType(type).toList().any { it.id == module.id })
        // An address that matches no module gives null.
        assertNull(dao.getByUrl("http://localhost:1/nothing"))

        dao.removeAutoJoinGroup(module, group)
        assertEquals(0, dao.get(module.id)!!.autoJoinGroups!!.toList().size)
        // A group that can't be resolved is skipped, so the count stays at 0.
        dao.addAutoJoinGroup(module, GroupItem("no such group"))
        assertEquals(0, dao.get(module.id)!!.autoJoinGroups!!.toList().size)
        val teamId = transaction { XdGlobalProject.instance.team.uuid }
        // The global project's team can't be an auto-join group. The item delegates to `group` and
        // replaces only the id.
        assertThrows<DataWriteException> { dao.addAutoJoinGroup(module, object : UserGroup by group { override val id = teamId }) }
        // A module item without an id is not found.
        assertThrows<ItemNotFoundException> { dao.addAutoJoinGroup(ModuleItem("no id"), group) }

        // A user without rights can't create modules.
        assertThrows<DataAccessException> { asPrincipal(storedUser("module-stranger")) { dao.create(ModuleItem("Stranger's")) } }
        dao.delete(module.id)
        assertNull(dao.get(module.id))
    }

    @Test
    fun `a login before any auth module exists is refused for want of modules`() {
        // The only code left is `hub-auth-no-modules`.
        assertEquals(listOf("hub-auth-no-modules"), failedCodes { dao.login("early-bird", password) })
    }

    @Test
    fun `credentials are checked against one module`() {
        val module = passwordModule("Checked logins", "carol")
        asAdmin {
            // `resolve` returns the details for the right pair and null for a wrong password or an
            // unknown login. An empty login or a null password throws `EmptyFieldException`.
            assertEquals("carol", dao.resolve(module, "carol", password)!!.user.login)
            assertNull(dao.resolve(module, "carol", "wrong password"))
            assertNull(dao.resolve(module, "nobody", password))
            assertThrows<EmptyFieldException> { dao.resolve(module, "", password) }
            assertThrows<EmptyFieldException> { dao.resolve(module, "carol", null) }
        }
    }

    @Test
    fun `users log in through the modules and failures leave one-time messages`() {
        val module = passwordModule("Login logins", "dave", "banned-bert")
        assertEquals("dave", dao.login("dave", password).login)
        // The same login, made with credentials that carry a basic context with a client address.
        val details = dao.login(UsernamePasswordCredentials("dave", password, LoginContext.Basic("10.1.1.1", "test", null)))
        assertEquals("dave", asAdmin { details.user.login })
        // A successful login sets the user's last access time.
        assertTrue(transaction { storedUser("dave").lastAccessTime } != null)

        val codes = failedCodes { dao.login("dave", "wrong password") }
        assertEquals(listOf("hub-auth-credentials-bad"), codes)
        // Banning the user in the store turns its next login into `hub-auth-user-banned`.
        transaction { storedUser("banned-bert").banned = true }
        assertEquals(listOf("hub-auth-user-banned"), failedCodes { dao.login("banned-bert", password) })

        // Codes stored under a token can be read once; the second read gives null.
        val token = dao.putMessages("first", "second")
        assertEquals(listOf("first", "second"), dao.getMessages(token)!!.map { it.code })
        assertNull(dao.getMessages(token))

        // Disables every enabled module, including ones left by other tests, so the login meets
        // `hub-auth-no-modules`. `ModuleItem(null, isDisabled = …)` changes only the switch, and
        // `finally` re-enables exactly those modules.
        val others = asAdmin { dao.allItems.toList() }.filter { it.isDisabled != true }
        others.forEach { asAdmin { dao.update(it.id, ModuleItem(null, isDisabled = true)) } }
        try {
            assertEquals(listOf("hub-auth-no-modules"), failedCodes { dao.login("dave", password) })
        } finally {
            others.forEach { asAdmin { dao.update(it.id, ModuleItem(null, isDisabled = false)) } }
        }
        // `tryAuthenticate` returns one `Try` per attempt; at least one of them must be a success
        // whose stored user is dave.
        val attempts = dao.loginHandler.tryAuthenticate(UsernamePasswordCredentials("dave", password, LoginContext.Basic(null, null, null)))
        assertTrue(asAdmin { attempts.any { it is Try.Success && it.value.persistedUserDetails?.user?.login == "dave" } })
        asAdmin { dao.delete(module.id) }
    }

    @Test
    fun `password strength is estimated against the user and the policy`() {
        val strong = asAdmin { dao.estimatePassword("correct-Horse!battery.9", null, emptyList()) }
        // The strong password scores 4 of 4 with maximum entropy 10, and with no policy set the
        // reference entropy is 0.
        assertEquals(listOf(4, 4, 10, 0), listOf(strong.score, strong.maxScore, strong.maxEntropy, strong.referenceEntropy))
        val known = asPrincipal(storedUser("zebulonix")) { dao.estimatePassword("zebulonixzebulonix", null, emptyList()) }
        val unknown = asAdmin { dao.estimatePassword("zebulonixzebulonix", null, emptyList()) }
        // A password built from the estimating user's own login rates lower than the same password
        // estimated for the admin.
        assertTrue(known.entropy < unknown.entropy)
        val holder = TestServer.server.context.getBean(CoreAuthModuleHolder::class.java)
        // With strength policy 3, the reference entropy becomes 8. The policy goes back to null in
        // `finally`.
        holder.passwordStrengthPolicy = 3
        try {
            assertEquals(8, asAdmin { dao.estimatePassword("abc", null, listOf("abc")) }.referenceEntropy)
        } finally {
            holder.passwordStrengthPolicy = null
        }
    }

    @Test
    fun `failed logins are throttled per username and administered over JMX`() {
        val module = passwordModule("Throttled logins", "erin", "frank")
        val jmx = ManagementFactory.getPlatformMBeanServer()
        // The MBean of the login throttler, reached through the platform MBean server.
        val name = ObjectName("jetbrains.jetpass:type=Login.Throttling,name=loginThrottler")
        val limiter = TestServer.server.context.getBean(UsernameRateLimiter::class.java)
        jmx.setAttribute(name, Attribute("Enabled", true))
        // Turns throttling on and allows 2 failures per username; the bean shows the same limit.
        jmx.setAttribute(name, Attribute("MaxFailuresPerKey", 2))
        try {
            assertEquals(2, limiter.maxFailuresPerKey)
            // Successful logins for frank count no failures.
            repeat(3) { dao.login("frank", password) }
            repeat(2) { assertEquals(listOf("hub-auth-credentials-bad"), failedCodes { dao.login("erin", "wrong password") }) }
            // After two failures the third attempt for erin is refused, even with the right
            // password.
            assertEquals(listOf(ThrottlingException.RATE_EXCEEDED), failedCodes { dao.login("erin", password) })
            // erin appears in the blocked list both over JMX and in the limiter's own blocked
            // state.
            assertEquals(listOf("erin"), (jmx.getAttribute(name, "BlockedListStrings") as Iterable<*>).toList())
            assertEquals(listOf("erin"), limiter.getBlockedState().items.map { it.key })
            // The last argument marks a login made with a captcha. The failure then reports
            // `RATE_EXCEEDED_WITH_CAPTCHA` ahead of the bad-credentials code.
            val captcha = UsernamePasswordCredentials("frank", "wrong password", LoginContext.Basic(null, null, null), true)
            assertEquals(listOf(ThrottlingException.RATE_EXCEEDED_WITH_CAPTCHA, "hub-auth-credentials-bad"), failedCodes { dao.login(captcha) })

            // Lowering the key map size is refused with `CANNOT_DECREASE_MAP_SIZE`.
            assertThrows<ThrottlingException> { limiter.maxKeyMapSize = 1 }.also { assertEquals(ThrottlingException.CANNOT_DECREASE_MAP_SIZE, it.code) }
            // The JMX call passes the String signature explicitly. Once erin is white-listed, the
            // blocked login succeeds.
            jmx.invoke(name, "addToWhiteList", arrayOf("erin"), arrayOf(String::class.java.name))
            assertEquals("erin", dao.login("erin", password).login)
            assertEquals(listOf("erin"), (jmx.getAttribute(name, "WhiteListStrings") as Iterable<*>).toList())
        } finally {
            limiter.enabled = false
            limiter.clearWhiteList()
            // Restores the default bucket settings but keeps the current map size, since the size
            // can't be lowered.
            limiter.keyMap.updateSettings { defaultLeakyBucketMapSettings.copy(maxSize = it.maxSize) }
            asAdmin { dao.delete(module.id) }
        }
    }

    /** Throttling settings as an API client sends them: only the switch, the white list, the failure limit and the leaks. */
    private class Throttling(override val isEnabled: Boolean?, override val whiteList: List<String>?, override val maxFailuresPerKey: Int? = null, override val cooldownValue: Int? = null) : ThrottlingSettings {
        /**
         * Only the fields the tests set carry values; the rest are null.
         */
        override val id get() = ""
        override val maxTrackingKeys: Int? get() = null
        override val cooldownPeriodSec: Long? get() = null
        override val blockedKeys: BlockedKeys? get() = null
    }

    @Test
    fun `throttling switched on, white-listed and reset through the settings takes effect on logins`() {
        val module = passwordModule("Settings-throttled logins", "gail")
        val limiter = TestServer.server.context.getBean(UsernameRateLimiter::class.java)
        try {
            // Throttling on, with 2 failures per key and a leak value of 1.
            asAdmin { api.settingsDAO.update("throttling", Throttling(true, null, 2, 1)) }
            repeat(2) { failedCodes { dao.login("gail", "wrong password") } }
            assertEquals(listOf(ThrottlingException.RATE_EXCEEDED), failedCodes { dao.login("gail", password) })
            // An update with a null switch and a white list only changes the white list. Listing
            // gail lets her log in although she is blocked.
            asAdmin { api.settingsDAO.update("throttling", Throttling(null, listOf("gail"))) }
            assertEquals("gail", dao.login("gail", password).login)
            // An empty white list removes gail, so she is blocked again.
            asAdmin { api.settingsDAO.update("throttling", Throttling(null, emptyList())) }
            assertEquals(listOf(ThrottlingException.RATE_EXCEEDED), failedCodes { dao.login("gail", password) })
            // A reset returns the server's starting settings and lifts gail's block.
            val reset = asAdmin { api.settingsDAO.reset("throttling") } as ThrottlingSettings
            assertEquals("gail", dao.login("gail", password).login)
            // The limits the server starts with: 10000 keys, 3 failures, 3 leaks per 6 hours.
            val limits = { it: ThrottlingSettings -> listOf(it.maxTrackingKeys, it.maxFailuresPerKey, it.cooldownValue, it.cooldownPeriodSec) }
            assertEquals(listOf<Any>(10000, 3, 3, 21600L), limits(reset))
            assertEquals(limits(reset), limits(asAdmin { api.settingsDAO.getThrottlingSettings() }))
        } finally {
            // Leaks 3 from gail's bucket so her failures don't carry into other tests, then
            // restores the default settings with the current map size.
            limiter.keyMap.leak("gail", 3)
            limiter.keyMap.updateSettings { defaultLeakyBucketMapSettings.copy(maxSize = it.maxSize) }
            asAdmin { dao.delete(module.id) }
        }
    }

    @Test
    fun `requests are throttled per IP address`() {
        // A standalone limiter with default settings starts off, with 100 failures per key and 10
        // leaks per 3600 seconds.
        val limiter = InetAddressRateLimiter(InetAddressMap(defaultLeakyBucketMapSettings))
        assertEquals(listOf(false, 100, 10, 3600L), listOf(limiter.enabled, limiter.maxFailuresPerKey, limiter.cooldownValue, limiter.cooldownPeriodSec))
        // While the limiter is off, calls go through and, as the next steps show, aren't counted.
        repeat(3) { limiter.execute("127.0.0.1") { } }
        limiter.enabled = true
        limiter.maxFailuresPerKey = 2
        // With `dontLimit` inside the block, three calls pass under a limit of 2.
        repeat(3) { limiter.execute("127.0.0.2") { dontLimit() } }
        // Two counted calls reach the limit of 2, so the third throws `RATE_EXCEEDED`. The blocked
        // entry shows the address with "localhost" as its description.
        repeat(2) { limiter.execute("127.0.0.1") { } }
        assertThrows<ThrottlingException> { limiter.execute("127.0.0.1") { } }.also { assertEquals(ThrottlingException.RATE_EXCEEDED, it.code) }
        assertEquals(listOf("127.0.0.1" to "localhost"), (limiter.getBlockedState() as BlockedKeysImpl).items.map { it.key to it.description })

        // A cooldown of 1 makes room for exactly one more call.
        limiter.cooldown("127.0.0.1", 1)
        limiter.execute("127.0.0.1") { }
        // The white list takes addresses but rejects host names. Once the address is listed, three
        // more calls pass.
        assertThrows<IllegalArgumentException> { limiter.addToWhiteList("localhost") }
        assertTrue(limiter.addToWhiteList("127.0.0.1"))
        repeat(3) { limiter.execute("127.0.0.1") { } }
        assertEquals(listOf("127.0.0.1"), limiter.whiteListStrings.toList())
    }

    @Test
    fun `external modules keep their server settings, log users in and stop provisioning at the licence`() = SignInServer(listOf(
            SignInServer.User("hank", "outside-pw", "Hank Hill", "hank@example.com"),
            SignInServer.User("ivy", "outside-pw", "Ivy", "ivy@example.com", emailVerified = true))).use { signIn ->
        val module = asAdmin { dao.create(ExternalItem("Sign-in", signIn.url, 2000, true, "http://change.example/pw")) }
        val unreachable = asAdmin { dao.create(ExternalItem("Down", "http://127.0.0.1:1", 2000, false, null)) }
        try {
            asAdmin {
                val stored = dao.get(module.id) as ExternalPasswordAuthModule
                assertEquals(listOf(signIn.url, 2000, true, "http://change.example/pw"), listOf(stored.serverUrl, stored.connectionTimeout, stored.isAllowedCreateNewUsers, stored.changePasswordUri))
                // Null fields keep their stored values, while an empty change-password address
                // clears it.
                dao.update(module.id, ExternalItem(null, null, null, null, ""))
                assertNull((dao.get(module.id) as ExternalPasswordAuthModule).changePasswordUri)
                // The lookup by address matches it in upper case and with a trailing slash.
                assertEquals(module.id, dao.getByUrl("${signIn.url.uppercase()}/")!!.id)
                assertEquals("hank", (dao.resolve(module, "hank", "outside-pw") as ExternalUserDetails).login)
                assertNull(dao.resolve(module, "hank", "wrong"))
                val down = assertThrows<DataAccessException> { dao.resolve(unreachable, "hank", "outside-pw") }
                // The unreachable server surfaces as a `DataAccessException` whose cause has the
                // code `SERVER_ERROR`.
                assertEquals(XdHttpPasswordAuthModule.SERVER_ERROR, (down.cause as DataAccessException).code)
            }
            // hank has no local account, so logging him in would create a user. The licence
            // refuses that, and no user named hank exists afterwards.
            val refusal = assertThrows<AggregateAuthenticationException> { dao.login("hank", "outside-pw") }
            assertTrue(dao.getMessages(refusal.errorListToken)!!.any { (it as ErrorMessage).error is LicenseViolationException })
            assertNull(transaction { XdUser.all().toList().find { it.login == "hank" } })
            // ivy's verified e-mail matches the stored user ivy-here, so both logins land on that
            // user. The module then counts one account, so the second login adds no new one.
            val ivy = storedUser("ivy-here")
            transaction { ivy.profile.setEmail("ivy@example.com", true) }
            repeat(2) { assertEquals("ivy-here", dao.login("ivy", "outside-pw").login) }
            assertEquals(1, asAdmin { dao.get(module.id)!!.accountsSize })
            // Once creation of new users is off, hank's first failure code is
            // `hub-auth-registration-disabled`.
            asAdmin { dao.update(module.id, ExternalItem(null, null, null, false, null)) }
            assertEquals("hub-auth-registration-disabled", failedCodes { dao.login("hank", "outside-pw") }.first())
            // Errors from the unreachable module are filtered out, leaving only the
            // bad-credentials code.
            assertEquals(listOf("hub-auth-credentials-bad"), failedCodes { dao.login("hank", "wrong") }.filter { it != XdHttpPasswordAuthModule.SERVER_ERROR })
        } finally {
            asAdmin { listOf(module, unreachable).forEach { dao.delete(it.id) } }
        }
    }
}

/** An external password module item as an API client sends it. */
class ExternalItem(private val moduleName: String?, override val serverUrl: String?, override val connectionTimeout: Int?,
                   override val isAllowedCreateNewUsers: Boolean?, override val changePasswordUri: String?) : ExternalPasswordAuthModule {
    override val id get() = ""
    override fun getName() = moduleName
    override val ordinal: Int? get() = null
    override val accountsSize get() = 0
    override val isDisabled: Boolean? get() = null
    override val autoJoinGroups: Sequence<UserGroup>? get() = null
    /**
     * The read timeout repeats the connection timeout.
     */
    override val readTimeout: Int? get() = connectionTimeout
    override val isAllowedToSavePassword: Boolean? get() = null
    override val keyStore: KeyStore? get() = null
}
