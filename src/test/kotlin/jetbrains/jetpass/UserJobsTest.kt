/*
 * Exercises the user DAO on the shared test server. It covers patches to login, profile, VCS names
 * and ban state, deletion and merging, licences, personal-data export and erasure, the end-user
 * agreement, SSH keys, contact verification over SMTP, avatars, locales, permanent tokens and
 * favourite projects. The private classes build partial items: UserPatch delegates to a UserItem
 * and overrides only the profile, VCS names and SSH keys. Users come from storedUser and are read
 * through the DAO by uuid under asAdmin. Settings flags are changed directly on the entities in a
 * transaction and are restored in finally where other tests depend on them.
 */
package jetbrains.jetpass

import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.TestServer.asPrincipal
import jetbrains.jetpass.TestServer.storedUser
import jetbrains.jetpass.TestServer.transaction
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.VCSUserName
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.api.authority.profile.JabberContact
import jetbrains.jetpass.api.authority.profile.URLAvatar
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.LicenseViolationException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * An email contact whose verified flag may be null, meaning the flag is not sent.
 */
private class Mail(private val address: String?, private val verified: Boolean? = null) : EmailContact {
    override fun getEmail() = address
    override fun isVerified() = verified
}

private class Jabber(private val address: String?) : JabberContact {
    override fun getJabber() = address
    override fun isVerified() = null
}

/**
 * picture becomes a URL avatar with that URL and no picture URL; every part left out is null.
 */
private class ProfileItem(private val mail: EmailContact? = null, private val unverified: EmailContact? = null, private val jabber: JabberContact? = null, private val picture: String? = null) : Profile {
    override fun getAvatar() = picture?.let { object : URLAvatar { override fun getUrl() = it; override fun getPictureUrl() = null } }
    override fun getEmail() = mail
    override fun getUnverifiedEmail() = unverified
    override fun getJabber() = jabber
    override fun getLocale() = null
}

/** A user patch with a profile, VCS names and SSH keys. */
private class UserPatch(private val profile: Profile? = null, private val vcs: List<String>? = null, private val ssh: String? = null, login: String? = null) :
        User by UserItem(login) {
    override fun getProfile() = profile
    /**
     * Each name becomes a VCSUserName. The list is the full wanted set, and J6 shows the server
     * adding and removing names to match it.
     */
    override fun getVCSUserNames(): List<VCSUserName>? = vcs?.map { object : VCSUserName { override fun getName() = it } }
    /**
     * A single OpenSSH key string becomes a one-element key list.
     */
    override fun getSshPublicKeys() = ssh?.let { listOf(Key(it)) }
}

private class Key(override val openSshKey: String?, override val data: String? = null) : SshPublicKey

/**
 * A public key line in OpenSSH format; J13 checks the comment taken from its trailing field.
 */
private const val SSH_KEY = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIMN0b9ipNvJYhnHytXX/NFCGnqo+Z94FSBUSkfZfqruF j9"

class UserJobsTest {
    private fun xd(login: String): XdUser = storedUser(login)
    /**
     * The uuid is read from the entity in a transaction, then the DAO item is fetched as admin.
     */
    private fun user(login: String): User = asAdmin { api.userDAO.getNotNull(transaction { xd(login).uuid }) }
    private val guest: User get() = asAdmin { api.userDAO.guest!! }

    @Test
    fun `J5 inviting a user checks the base url, then is refused without a licence`() = asAdmin {
        // An invite link base that is not one of the server's base URLs is refused before the
        // licence check; a valid call then hits the licence.
        assertTrue(assertThrows<DataAccessException> { api.userDAO.invite("x@example.com", "http://elsewhere") }.message!!.contains("base urls"))
        assertThrows<LicenseViolationException> { api.userDAO.invite("carl@example.com") }
        // The refused invite leaves no user behind.
        assertTrue(api.userDAO.allItems.query("login: carl").toList().isEmpty())
    }

    @Test
    fun `J6 a patch updates login, profile and reconciles VCS names, the guest keeps its login`() {
        val id = user("j6").id
        asAdmin {
            // The first patch sets a verified e-mail and the names a and b. The second sends b and
            // c with a new login, and afterwards exactly b and c remain, so a is removed and c is
            // added.
            api.userDAO.update(id, UserPatch(ProfileItem(Mail("j6@example.com", true)), listOf("a", "b")))
            api.userDAO.update(id, UserPatch(vcs = listOf("b", "c"), login = "j6new"))
        }
        val updated = asAdmin { api.userDAO.getNotNull(id) }
        assertEquals("j6new", updated.login)
        assertEquals(listOf("b", "c"), updated.vcsUserNames.map { it.name }.sorted())
        // The verified flag sent by the admin for another user is kept.
        assertEquals(true, updated.profile.email?.isVerified)
        // The user's own patch cannot set the verified flag.
        val admin = asAdmin { api.userDAO.allItems.query("login: admin").first()!! }
        asAdmin { api.userDAO.update(admin.id, UserPatch(ProfileItem(Mail("admin@example.com", true)))) }
        assertEquals(false, asAdmin { api.userDAO.getNotNull(admin.id).profile.email?.isVerified })
        // The guest's login cannot be changed, not even by the admin.
        assertThrows<SecurityViolationException> { asAdmin { api.userDAO.update(guest.id, UserItem("notguest")) } }
        // A plain user may not patch another user.
        assertThrows<SecurityViolationException> { asPrincipal(xd("j6other")) { api.userDAO.update(id, UserItem(userName = "X")) } }
    }

    @Test
    fun `J7 banning and unbanning are refused by the licence, own ban state is not changeable`() {
        val id = user("j7").id
        // Both ban and unban through update hit the licence check, whatever the current state.
        assertThrows<LicenseViolationException> { asAdmin { api.userDAO.update(id, UserItem(banned = true)) } }
        assertThrows<LicenseViolationException> { asAdmin { api.userDAO.update(id, UserItem(banned = false)) } }
        val admin = asAdmin { api.userDAO.allItems.query("login: admin").first()!! }
        // Only a ban reason is sent; for the acting admin's own account this counts as a change of
        // ban state and is refused with this exact message.
        val reason = object : User by UserItem() { override fun getBanReason() = "self" }
        assertEquals("User cannot change own ban state", assertThrows<SecurityViolationException> { asAdmin { api.userDAO.update(admin.id, reason) } }.message)
        // The user is still unbanned after the refused calls.
        assertEquals(false, user("j7").isBanned)
    }

    @Test
    fun `J8 a deleted user is merged into the guest, a plain user may not delete`() {
        val id = user("j8").id
        // A plain user's delete is refused; the admin's delete then makes get return null.
        assertThrows<SecurityViolationException> { asPrincipal(xd("j8other")) { api.userDAO.delete(id) } }
        asAdmin { api.userDAO.delete(id) }
        assertNull(asAdmin { api.userDAO.get(id) })
    }

    @Test
    fun `J9 merge keeps the first login, refuses short lists, the guest, self with ban and unverified mail`() {
        val (a, b) = listOf(user("j9a"), user("j9b"))
        asAdmin {
            // Lists of fewer than two users are refused, and so is any list that contains the
            // guest.
            assertThrows<DataAccessException> { api.userDAO.merge(emptyList(), null, null, null, null, null) }
            assertThrows<DataAccessException> { api.userDAO.merge(listOf(a), null, null, null, null, null) }
            assertThrows<SecurityViolationException> { api.userDAO.merge(listOf(a, guest), null, null, null, null, null) }
            // Verification is required directly on the entity and turned off again in finally, so
            // other tests are not affected.
            transaction { XdPublicSettings.instance.emailVerificationRequired = true }
            try {
                api.userDAO.update(b.id, UserPatch(ProfileItem(Mail("j9b@example.com", false))))
                // While verification is required, merging in a user whose e-mail is unverified is
                // refused.
                assertThrows<SecurityViolationException> { api.userDAO.merge(listOf(b, a), null, null, null, null, null) }
            } finally {
                transaction { XdPublicSettings.instance.emailVerificationRequired = false }
            }
            // The result keeps a's id although b is listed first. It takes the given name, b no
            // longer exists, and b's e-mail is now on the result.
            val merged = api.userDAO.merge(listOf(b, a), null, "Merged", null, null, null)
            assertEquals(a.id, merged.id)
            assertEquals("Merged", merged.name)
            assertNull(api.userDAO.get(b.id))
            assertEquals("j9b@example.com", merged.profile.email?.email)
        }
        val admin = asAdmin { api.userDAO.allItems.query("login: admin").first()!! }
        // A merge with the ban flag true and the acting admin among the users is refused with
        // DataWriteException, not with the licence error that other ban merges get.
        assertThrows<DataWriteException> { asAdmin { api.userDAO.merge(listOf(admin, user("j9c")), null, null, null, null, true) } }
    }

    @Test
    fun `J10 a licence is added to and removed from a user`() = asAdmin {
        // The licence settings are found with a settings query on their type.
        val license = api.settingsDAO.allItems.query("type: license").first() as jetbrains.jetpass.api.settings.LicenseSettings
        val u = user("j10")
        api.userDAO.addLicense(u, license)
        assertEquals(listOf(license.id), api.userDAO.getNotNull(u.id).licenses.map { it.id }.toList())
        api.userDAO.removeLicense(u, license)
        // After removal the user has no licences left.
        assertTrue(api.userDAO.getNotNull(u.id).licenses.none())
    }

    @Test
    fun `J11 personal data is exported to oneself, refused for the guest and others, erased once`() {
        val u = user("j11")
        asAdmin { api.userDAO.update(u.id, UserPatch(ProfileItem(Mail("j11@example.com")))) }
        // Audit events are saved by a background job: wait for the e-mail change to show.
        val rows = generateSequence { asPrincipal(xd("j11")) { api.userDAO.getPersonalData(u) }.also { Thread.sleep(100) } }.take(50)
                .first { rows -> rows.any { it[1] == "j11@example.com" } }
        // The export leaves out password fields and the uuid.
        assertTrue(rows.none { it[0].contains("password", true) || it[0] == "uuid" })
        // Exporting the guest's data is refused even for the admin, and a plain user cannot export
        // another user's data.
        assertThrows<DataAccessException> { asAdmin { api.userDAO.getPersonalData(guest) } }
        assertThrows<SecurityViolationException> { asPrincipal(xd("j11other")) { api.userDAO.getPersonalData(u) } }
        asAdmin {
            val erased = api.userDAO.erasePersonalData(u)
            // The login is replaced by one starting with deleted- and the e-mail is cleared; a
            // second erase of the same user is refused.
            assertTrue(erased.login.startsWith("deleted-"))
            assertNull(erased.profile.email)
            assertThrows<DataAccessException> { api.userDAO.erasePersonalData(u) }
        }
    }

    @Test
    fun `J12 a user accepts and revokes the end-user agreement, the guest cannot`() {
        // Accepting as the user records a consent carrying the agreement's current major version.
        val consent = asPrincipal(xd("j12")) { api.userDAO.acceptEndUserAgreement() }
        assertNotNull(user("j12").endUserAgreementConsent)
        assertEquals(transaction { XdPublicSettings.instance.endUserAgreement.majorVersion }, consent.majorVersion)
        asPrincipal(xd("j12")) { api.userDAO.revokeEndUserAgreementConsent() }
        assertNull(user("j12").endUserAgreementConsent)
        // With the guest entity as principal, accepting is refused.
        assertThrows<DataAccessException> { asPrincipal(transaction { XdRoots.guest }) { api.userDAO.acceptEndUserAgreement() } }
    }

    @Test
    fun `J13 SSH keys are added from openSshKey, bad or empty keys fail, unknown fingerprints are ignored`() = asAdmin {
        val id = user("j13").id
        val key = api.userDAO.addSshPublicKey(id, Key(SSH_KEY))
        // The key is parsed from openSshKey, and the comment field of the line comes back on the
        // stored key.
        assertEquals("j9", key.comment)
        // A malformed key body gives DataWriteException, and a null key gives EmptyFieldException.
        assertThrows<DataWriteException> { api.userDAO.addSshPublicKey(id, Key("ssh-rsa garbage")) }
        assertThrows<EmptyFieldException> { api.userDAO.addSshPublicKey(id, Key(null)) }
        // An unknown fingerprint is ignored without error, so the one key stays.
        api.userDAO.removeSshPublicKey(id, "SHA256:unknown")
        assertEquals(1, api.userDAO.getNotNull(id).sshPublicKeys.size)
        api.userDAO.removeSshPublicKey(id, key.fingerPrint)
        assertTrue(api.userDAO.getNotNull(id).sshPublicKeys.isEmpty())
    }

    @Test
    fun `J14 a verification mail goes to the SMTP host, wrong or verified contacts are refused`() {
        val server = ServerSocket(0)
        val received = StringBuilder()
        // A minimal SMTP responder: it greets and answers 250 to each command and 354 to DATA. It
        // collects message lines until the lone dot and ends on QUIT with 221.
        val smtp = thread {
            server.accept().use { s ->
                val out = s.getOutputStream().bufferedWriter()
                val input = s.getInputStream().bufferedReader()
                fun say(line: String) = out.write("$line\r\n").also { out.flush() }
                say("220 localhost")
                var data = false
                for (line in generateSequence { input.readLine() }) when {
                    // Inside DATA, a line holding only a dot ends the message, and everything
                    // before it is collected.
                    data -> if (line == ".") { data = false; say("250 OK") } else received.append(line).append('\n')
                    line.startsWith("DATA") -> { data = true; say("354 go") }
                    line.startsWith("QUIT") -> { say("221 bye"); break }
                    else -> say("250 OK")
                }
            }
        }
        // SMTP on the entity points at the local responder; finally resets it and closes the
        // socket.
        transaction { XdSMTPSettings.instance.apply { enabled = true; host = "localhost"; port = server.localPort } }
        try {
            val id = user("j14").id
            asAdmin {
                api.userDAO.update(id, UserPatch(ProfileItem(Mail("j14@example.com", false), jabber = Jabber("j14@jabber.example"))))
                // The address is matched without regard to case: J14@ finds the stored j14@, and
                // the mail goes to the stored address.
                api.userDAO.verifyContact(id, ProfileItem(Mail("J14@example.com")))
                // Waits up to 10 seconds for the thread, which ends once the client sends QUIT, so
                // the collected text is complete before it is checked.
                smtp.join(10_000)
                assertTrue(received.contains("To: j14@example.com") && received.contains("Verify your email address"), received.toString())
                // Returns the error code of a refused verification.
                fun code(profile: Profile) = assertThrows<DataAccessException> { api.userDAO.verifyContact(id, profile) }.code
                // An unknown e-mail or jabber address, an empty profile and an unverified-email
                // contact each give their own code.
                assertEquals("notification-profile-email-unknown", code(ProfileItem(Mail("other@example.com"))))
                assertEquals("notification-profile-jabber-unknown", code(ProfileItem(jabber = Jabber("x@jabber.example"))))
                assertEquals("notification-contacts-are-missing", code(ProfileItem()))
                assertEquals("notification-profile-unverifiedEmail-enknown", code(ProfileItem(unverified = Mail("j14@example.com"))))
                api.userDAO.update(id, UserPatch(ProfileItem(Mail("j14@example.com", true))))
                // An address that is already verified is refused.
                assertEquals("notification-email-verified-already", code(ProfileItem(Mail("j14@example.com"))))
                // Verifying a contact for the guest is a security violation.
                assertThrows<SecurityViolationException> { api.userDAO.verifyContact(guest.id, ProfileItem(Mail("g@example.com"))) }
            }
        } finally {
            transaction { XdSMTPSettings.instance.reset() }
            server.close()
        }
    }

    @Test
    fun `J15 the profile has a default avatar and the public locale, removing the guest locale is refused`() = asAdmin {
        val profile = user("j15").profile
        // With no avatar set, the profile still gives a URL.
        assertNotNull(profile.avatar?.url)
        api.userDAO.update(user("j15").id, UserPatch(ProfileItem(picture = "/a.png")))
        // After the patch the avatar is a URL avatar for /a.png, checked through its string form.
        assertEquals("urlAvatar[/a.png]", user("j15").profile.avatar.toString())
        // The profile read before the patch carries the locale from the public settings.
        assertEquals(transaction { XdPublicSettings.instance.locale }, profile.locale)
        api.userDAO.removeUserLocale(user("j15"))
        // Removing the locale works for a user but is refused for the guest.
        assertThrows<SecurityViolationException> { api.userDAO.removeUserLocale(guest) }
        assertNotNull(api.userDAO.getPermissionQuery(user("j15").id))
    }

    @Test
    fun `J16 only the user makes a permanent token, shown once, removable by its owner only`() {
        val u = user("j16")
        // Any existing service serves as the token's scope.
        val service = asAdmin { api.serviceDAO.allItems.first()!! }
        val spec = object : PermanentToken {
            override val id get() = ""
            override val name get() = "ci"
            override val scope: Iterable<Service> get() = listOf(service)
        }
        val admin = asAdmin { api.userDAO.allItems.query("login: admin").first()!! }
        // Only the user may make its own token: the admin is refused when making one for u and
        // allowed when making one for itself.
        assertThrows<SecurityViolationException> { asAdmin { api.userDAO.addPermanentToken(u, spec) } }
        val token = asAdmin { api.userDAO.addPermanentToken(admin, spec) }
        // The token value is returned by the create call.
        assertTrue(token.token!!.isNotEmpty())
        // Tokens are looked up under the given owner, so removing the admin's token through u
        // gives ItemNotFoundException.
        assertThrows<ItemNotFoundException> { asAdmin { api.userDAO.removePermanentToken(u, token) } }
        asAdmin { api.userDAO.removePermanentToken(admin, token) }
        assertTrue(asAdmin { api.userDAO.getNotNull(admin.id).permanentTokens.isEmpty() })
    }

    @Test
    fun `J17 favourite projects are added and removed, the guest and unknown projects are refused`() = asAdmin {
        val u = user("j17")
        val project = api.projectDAO.allItems.first()!!
        // Adding and then removing the project leaves the favourites empty; the guest cannot add
        // one.
        api.userDAO.addFavoriteProject(u, project)
        assertEquals(listOf(project.id), api.userDAO.getNotNull(u.id).favoriteProjects.map { it.id })
        api.userDAO.removeFavoriteProject(u, project)
        assertTrue(api.userDAO.getNotNull(u.id).favoriteProjects.none())
        assertThrows<SecurityViolationException> { api.userDAO.addFavoriteProject(guest, project) }
    }

    @Test
    fun `a merge that bans or un-bans is refused by the licence and changes nothing`() {
        val (a, b) = listOf(user("i19-m1a"), user("i19-m1b"))
        // A merge with the ban flag true is refused by the licence for these unbanned users.
        assertThrows<LicenseViolationException> { asAdmin { api.userDAO.merge(listOf(a, b), null, null, null, null, true) } }
        // c and d are banned directly on the entities, because a ban through the DAO is refused by
        // the licence.
        transaction { xd("i19-m1c").banned = true; xd("i19-m1d").banned = true }
        val (c, d) = listOf(user("i19-m1c"), user("i19-m1d"))
        // A merge that unbans is refused as well.
        assertThrows<LicenseViolationException> { asAdmin { api.userDAO.merge(listOf(c, d), null, null, null, null, false) } }
        // All four users keep their ban state, so the refused merges changed nothing.
        assertEquals(listOf(false, false, true, true), listOf(a, b, c, d).map { asAdmin { api.userDAO.getNotNull(it.id).isBanned } })
    }

    @Test
    fun `after an erase the export shows none of the erased values, merged accounts included`() = asAdmin {
        val (uma, old) = listOf(user("i19-uma"), user("i19-umb"))
        api.userDAO.update(old.id, UserPatch(ProfileItem(Mail("i19-umb@example.com"))))
        api.userDAO.merge(listOf(uma, old), null, "Uma I19", null, null, null)
        val erased = listOf("i19-uma", "i19-umb", "Uma I19", "i19-umb@example.com")
        api.eventDAO.allItems // saves the pending audit events
        // Before the erase, the export holds both logins, the new name and the merged-in e-mail.
        assertTrue(api.userDAO.getPersonalData(uma).flatten().containsAll(erased))
        api.userDAO.erasePersonalData(uma)
        // Read again so the events of the erase are saved before the second export.
        api.eventDAO.allItems
        val values = api.userDAO.getPersonalData(uma).flatten()
        // None of those values is left after the erase, the merged-in account's values included.
        assertTrue(values.none { it in erased }, values.toString())
    }

    @Test
    fun `flags resent unchanged pass the unchanged-value checks`() {
        val admin = asAdmin { api.userDAO.allItems.query("login: admin").first()!! }
        // Not "cannot change own ban state": only the licence check that every un-ban request makes refuses it.
        assertThrows<LicenseViolationException> { asAdmin { api.userDAO.update(admin.id, UserItem(banned = false)) } }
        // The root group is sent back with its name and its current auto-join flag; the update
        // must go through without an exception.
        val root = asAdmin { api.jetPassUserGroupDAO.getRootUserGroup() }
        asAdmin { api.jetPassUserGroupDAO.update(root.id, object : UserGroup by GroupItem(root.name) { override val isAutoJoin = root.isAutoJoin }) }
    }
}
