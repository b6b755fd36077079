/*
 * Drives the settings DAO of the shared test server through each settings type. It covers reading
 * by type name, partial updates and resets, the public logo and agreement versions, mail sent to a
 * local GreenMail server, backups, throttling, licence checks and migrations. The small private
 * classes implement the settings interfaces with only the fields a test sends and leave the rest
 * null; J44 shows that null fields keep their stored values. Where more fields are needed, an
 * object delegates to the current settings with `by` and overrides a few of them. Most checks run
 * under asAdmin, and a plain user shows what is hidden or refused.
 */
package jetbrains.jetpass

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.TestServer.asPrincipal
import jetbrains.jetpass.TestServer.storedUser
import jetbrains.jetpass.TestServer.transaction
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.EndUserAgreement
import jetbrains.jetpass.api.settings.InternalSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.api.settings.Migration
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPMessage
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.ThrottlingSettings
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.LicenseViolationException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.dnq.api.settings.DatabaseMigration
import jetbrains.jetpass.dao.dnq.api.settings.JetPassPublicSettings
import jetbrains.jetpass.dao.dnq.api.settings.LogFileService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.stereotype.Component
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import java.util.zip.ZipFile
import javax.imageio.ImageIO

/** A migration the server knows, so the migration jobs have one to list. */
@Component
class J14Migration : DatabaseMigration {
    /**
     * The id the migration DAO lists; J49 looks it up by this exact string.
     */
    override val id = "j14-migration"
}

class SettingsJobsTest {
    private val settings get() = api.settingsDAO

    /**
     * The !! makes a missing agreement fail the test at once.
     */
    private fun agreement() = settings.getPublicSettings().endUserAgreement!!

    /**
     * SMTP settings carrying only the enabled flag, host, port, protocol and sender; login,
     * password and key store stay null.
     */
    private class Smtp(override val isEnabled: Boolean?, override val host: String? = null, override val port: Int? = null,
                       override val protocol: String? = null, override val from: String? = null) : SMTPSettings {
        override val id get() = ""
        override val login: String? get() = null
        override val password: String? get() = null
        override val keyStore: KeyStore? get() = null
    }

    /**
     * Public settings with only verification, logo, login message and agreement settable; locale
     * and the motto flag are never sent.
     */
    private class Public(override val isEmailVerificationRequired: Boolean? = null,
                         override val companyLogo: String? = null, override val loginMessage: String? = null,
                         override val endUserAgreement: EndUserAgreement? = null) : PublicSettings {
        override val id get() = ""
        override val locale: Locale? get() = null
        override val isHubMottoHidden: Boolean? get() = null
    }

    /**
     * An enabled agreement with text and an optional major version. The minor version is left to
     * the server, and J43 shows the server counting it.
     */
    private class Agreement(override val text: String?, override val majorVersion: Int? = null) : EndUserAgreement {
        override val isEnabled get() = true
        override val isRequiredForREST: Boolean? get() = null
        override val minorVersion: Int? get() = null
    }

    /**
     * groups is passed on as autoJoinGroups, so J48 can send a project team as an auto-join group
     * through update.
     */
    private class License(override val licenseKey: String?, override val licenseName: String?, override val users: Iterable<User>? = null,
                          override val service: Service? = null, groups: List<UserGroup>? = null) : LicenseSettings {
        override val id get() = ""
        override val autoJoinGroups = groups
    }

    /**
     * Carries a fixed unsubscribe URL, which J44 expects to find in the List-Unsubscribe header of
     * the delivered mail.
     */
    private class Message(override val to: String, override val subject: String?, override val htmlText: String? = "<b>Hi</b>") : SMTPMessage {
        override val unsubscribeURL get() = "https://unsubscribe.example/1"
    }

    @Test
    fun `J42 J45 settings are read by type name, updated (internal, import), reset, and hidden from a plain user`() {
        val user = storedUser("j14-reader")
        asAdmin {
            // Each of these type names must resolve for the admin; the name is passed as the
            // assertion message, so a failure says which type is missing.
            listOf("license", "public", "internal", "smtp", "jabber", "backup", "import", "throttling", "clientCertAuth").forEach {
                assertTrue(settings.get(it) != null, it)
            }
            // The update is addressed by type name; an anonymous object supplies only the import
            // folder.
            settings.update("import", object : jetbrains.jetpass.api.settings.ImportSettings {
                override val id get() = ""
                override val importFolder get() = "/tmp/j14-import"
            })
            assertEquals("/tmp/j14-import", settings.getImportSettings().importFolder)
            settings.update("internal", object : InternalSettings {
                override val id get() = ""
                override val sessionInterval get() = 77
                override val rememberMeInterval: Int? get() = null
                override val isHashAnonymization: Boolean? get() = null
                override val captchaPublicKey get() = "pub"
                override val captchaPrivateKey get() = ""
                override val debugCategories get() = listOf("j14.debug")
            })
            val internal = settings.getInternalSettings()
            assertEquals(77, internal.sessionInterval)
            assertEquals("pub", internal.captchaPublicKey)
            // The captcha private key was sent empty and comes back as null.
            assertNull(internal.captchaPrivateKey)
            // The debug categories are pushed to the running LogFileService bean, not only stored
            // in the settings.
            assertEquals(listOf("j14.debug"), TestServer.server.context.getBean(LogFileService::class.java).debugCategories.toList())
            // reset returns the default internal settings, whose session interval is not the 77
            // just stored.
            assertTrue((settings.reset("internal") as InternalSettings).sessionInterval != 77)
            // There is one settings record per type, so both create and delete are unsupported.
            assertThrows<UnsupportedOperationException> { settings.create(Smtp(false)) }
            assertThrows<UnsupportedOperationException> { settings.delete("smtp") }
            assertTrue(settings.getAvailableLocales().toList().isNotEmpty())
            // Only called, to show that it returns without throwing for the admin.
            settings.getUpdateStatus()
        }
        asPrincipal(user) {
            // A plain user gets public settings but null for smtp, and cannot update import
            // settings even by sending back the ones just read.
            assertTrue(settings.get("public") != null)
            assertNull(settings.get("smtp"))
            assertThrows<SecurityViolationException> { settings.update("import", settings.getImportSettings()) }
        }
    }

    @Test
    fun `J43 public settings store the logo resized, clear an empty login message and version the agreement`(): Unit = asAdmin {
        // A 500 by 100 PNG built in memory, sent below as a base64 data URL.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(500, 100, BufferedImage.TYPE_INT_RGB), "png", it) }
        settings.update("public", Public(companyLogo = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()),
                loginMessage = "Welcome", endUserAgreement = Agreement("v1")))
        // The stored logo is again a data URL; the part after the comma is decoded to measure the
        // image.
        val logo = settings.getPublicSettings().companyLogo!!.substringAfter(",")
        val image = ImageIO.read(Base64.getDecoder().decode(logo).inputStream())
        // 500 by 100 comes back as 250 by 50: the server scaled the logo down and kept its 5:1
        // aspect.
        assertEquals(250 to 50, image.width to image.height)
        assertEquals("Welcome", settings.getPublicSettings().loginMessage)
        val before = agreement()
        // An empty login message and logo are stored as null. New text sent with the current major
        // version raises only the minor version by one.
        settings.update("public", Public(loginMessage = "", companyLogo = "", endUserAgreement = Agreement("v2", before.majorVersion)))
        settings.getPublicSettings().let {
            assertNull(it.loginMessage)
            assertNull(it.companyLogo)
            assertEquals(before.majorVersion to before.minorVersion!! + 1, agreement().let { a -> a.majorVersion to a.minorVersion })
        }
        // A major version five ahead is not taken as given: the server sets major to the old value
        // plus one and resets minor to 0.
        settings.update("public", Public(endUserAgreement = Agreement("v3", before.majorVersion!! + 5)))
        assertEquals(before.majorVersion!! + 1 to 0, agreement().let { it.majorVersion to it.minorVersion })
        // Sending no major version also starts a new major version, two above the starting one
        // after the previous step.
        settings.update("public", Public(endUserAgreement = Agreement("v4")))
        assertEquals(before.majorVersion!! + 2, agreement().majorVersion)
        // Sending the old major version after it has been raised is refused with
        // DataAccessException.
        assertThrows<DataAccessException> { settings.update("public", Public(endUserAgreement = Agreement("v5", before.majorVersion))) }
    }

    @Test
    fun `J44 mail goes to the SMTP server of the settings, verification and SMTP guard each other, partial updates keep them`() {
        // Binding port 0 asks the OS for a free port; the socket is closed at once so GreenMail
        // can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        // GreenMail listens for SMTP on the loopback address, and finally stops it whatever the
        // outcome.
        val mail = GreenMail(ServerSetup(port, "127.0.0.1", "smtp")).apply { start() }
        val user = storedUser("j14-mail")
        try {
            asAdmin {
                // While SMTP is still off, requiring email verification is refused.
                assertThrows<DataAccessException> { settings.update("public", Public(isEmailVerificationRequired = true)) }
                settings.update("smtp", Smtp(true, "127.0.0.1", port, "SMTP", "jetpass@example.org"))
                // Mail goes through the SMTP server just configured; waitForIncomingEmail waits up
                // to 5 seconds for the first message to arrive.
                settings.testEmail("admin@example.org")
                assertTrue(mail.waitForIncomingEmail(5000, 1))
                assertEquals("admin@example.org", mail.receivedMessages[0].allRecipients[0].toString())

                // The address is set on the profile entity as unverified, and the uuid is read in
                // the same transaction.
                val uuid = transaction { user.profile.setEmail("mail@example.org", false); user.uuid }
                // With the boolean argument true, the message is refused for this user. A null
                // subject gives EmptyFieldException, and only the complete message sent with false
                // is delivered.
                assertThrows<DataAccessException> { settings.sendSMTPMessage(Message(uuid, "News"), true) }
                assertThrows<EmptyFieldException> { settings.sendSMTPMessage(Message(uuid, null), false) }
                settings.sendSMTPMessage(Message(uuid, "News"), false)
                assertTrue(mail.waitForIncomingEmail(5000, 2))
                mail.receivedMessages[1].let {
                    assertEquals("News", it.subject)
                    // The message's unsubscribe URL shows up in angle brackets in the
                    // List-Unsubscribe header.
                    assertEquals("<https://unsubscribe.example/1>", it.getHeader("List-Unsubscribe")[0])
                }

                // With SMTP on, verification can now be required, and from then on SMTP cannot be
                // switched off.
                settings.update("public", Public(isEmailVerificationRequired = true))
                assertThrows<DataAccessException> { settings.update("smtp", Smtp(false)) }
                // Updates that leave these flags null keep them: one sets only the login message,
                // the other only the sender, and both flags stay true.
                settings.update("public", Public(loginMessage = "Welcome"))
                settings.update("smtp", Smtp(null, from = "sender@example.org"))
                assertEquals(true to true, settings.getPublicSettings().isEmailVerificationRequired to settings.getSMTPSettings().isEnabled)
                // Both types are reset so later tests find the defaults; the SMTP reset leaves it
                // disabled.
                settings.reset("public")
                settings.reset("smtp")
                assertEquals(false, settings.getSMTPSettings().isEnabled)
            }
        } finally {
            mail.stop()
        }
    }

    @Test
    fun `J46 backup writes an archive into the backup folder and read-only mode switches the store`(): Unit = asAdmin {
        val folder = Files.createTempDirectory("j14-backup").toFile()
        // Delegates to the current backup settings and overrides the folder and the count to keep.
        // isDatabaseReadonly stays null, so this update does not switch the store.
        settings.update("backup", object : BackupSettings by settings.getBackupSettings() {
            override val backupFolder get() = folder.path
            override val countToKeep get() = 1
            override val isDatabaseReadonly: Boolean? get() = null
        })
        // Two backups with countToKeep 1 leave a single archive in the folder.
        settings.backup("2.0")
        settings.backup(null)
        val archives = folder.listFiles()!!.toList()
        assertEquals(1, archives.size)
        // The archive holds database.json, whose text includes j14 from data that these tests
        // stored.
        ZipFile(archives[0]).use { assertTrue(String(it.getInputStream(it.getEntry("database.json")).readBytes()).contains("j14")) }
        val readonly = object : BackupSettings by settings.getBackupSettings() {
            override val isDatabaseReadonly: Boolean? get() = true
        }
        // With isDatabaseReadonly true, the store's environment becomes read-only. It is set back
        // by hand right away so that later tests can write.
        settings.update("backup", readonly)
        assertTrue(TestServer.server.persistentStore.environment.environmentConfig.envIsReadonly)
        TestServer.server.persistentStore.environment.environmentConfig.envIsReadonly = false
        folder.deleteRecursively()
    }

    @Test
    fun `J47 throttling settings replace the white list and set the live limits, client certificates keep their header`(): Unit = asAdmin {
        // Throttling settings copied from the current ones, with the given white list and failure
        // limit; the other limits are sent as null.
        fun throttling(list: List<String>, failures: Int?) = object : ThrottlingSettings by settings.getThrottlingSettings() {
            override val whiteList get() = list
            override val maxFailuresPerKey get() = failures
            override val maxTrackingKeys: Int? get() = null
            override val cooldownValue: Int? get() = null
            override val cooldownPeriodSec: Long? get() = null
        }
        settings.update("throttling", throttling(listOf("a", "b"), 7))
        // The second update replaces the white list, so a and b give way to c, while its null
        // failure limit keeps the 7 from the first update.
        settings.update("throttling", throttling(listOf("c"), null))
        settings.getThrottlingSettings().let {
            assertEquals(listOf("c"), it.whiteList!!.toList())
            assertEquals(7, it.maxFailuresPerKey)
        }
        // Client certificate settings carry only the header name, which is read back unchanged.
        settings.update("clientCertAuth", object : jetbrains.jetpass.api.settings.ClientCertAuthSettings {
            override val id get() = ""
            override val certificateHeader get() = "X-Client-Cert"
        })
        assertEquals("X-Client-Cert", settings.getClientCertAuthSettings().certificateHeader)
    }

    @Test
    fun `J48 every licence key is refused, an unchanged licence still takes users and auto-join groups`() {
        val user = storedUser("j14-licensed")
        asAdmin {
            val licence = settings.getLicenseSettings()
            // A licence key is refused with LicenseViolationException, and the stored key stays
            // null.
            assertThrows<LicenseViolationException> { settings.update(licence.id, License("KEY-1", "Acme")) }
            assertNull(settings.getLicenseSettings().licenseKey)
            val item = api.userDAO.get(transaction { user.uuid })!!
            // With key and name null the licence itself is unchanged, yet the user list sent with
            // it is applied.
            settings.update(licence.id, License(null, null, listOf(item)))
            assertTrue(settings.getLicenseSettings().users!!.any { it.login == "j14-licensed" })
            // create with a key is refused as well; afterwards the public settings' system message
            // contains "not valid".
            assertThrows<LicenseViolationException> { settings.create(License("KEY-2", "Acme", service = licence.service)) }
            assertTrue((settings.getPublicSettings() as JetPassPublicSettings).systemMessage!!.contains("not valid"))
            val group = api.userGroupDAO.create(GroupItem("j14 auto-join"))
            // addAutoJoinGroup returns the group it added.
            assertEquals(group.id, settings.addAutoJoinGroup(licence, group).id)
            assertTrue(settings.getLicenseSettings().autoJoinGroups!!.any { it.id == group.id })
            settings.removeAutoJoinGroup(licence, group)
            assertTrue(settings.getLicenseSettings().autoJoinGroups!!.none { it.id == group.id })
            // A group item that delegates to the real group but carries a project team's id; both
            // ways of making it auto-join are refused with DataWriteException.
            val team = object : UserGroup by group {
                override val id = api.jetPassProjectTeamDAO.allItems.first()!!.id
            }
            assertThrows<DataWriteException> { settings.addAutoJoinGroup(licence, team) }
            assertThrows<DataWriteException> { settings.update(licence.id, License(null, null, groups = listOf(team))) }
        }
    }

    @Test
    fun `J49 migrations are listed, applied and unapplied by the low-level admin only`() {
        val migrations = api.jetPassMigrationDAO
        // A migration item marked as applied, sent to flag j14-migration applied.
        val applied = object : Migration {
            override val id get() = "j14-migration"
            override val applied get() = true
        }
        asAdmin {
            // J14Migration is a Spring component, so the list includes it, not yet applied.
            assertEquals(false, migrations.allItems.single { it.id == "j14-migration" }.applied)
            migrations.update("j14-migration", applied)
            assertEquals(true, migrations.get("j14-migration")?.applied)
            // delete unmarks the migration instead of removing it: get still returns it, now with
            // applied false.
            migrations.delete("j14-migration")
            assertEquals(false, migrations.get("j14-migration")?.applied)
            // An unknown id gives null, not an exception.
            assertNull(migrations.get("unknown"))
        }
        asPrincipal(storedUser("j14-nomigration")) {
            // For a plain user the list is empty and update throws; any exception type passes.
            assertTrue(migrations.allItems.toList().isEmpty())
            assertThrows<Exception> { migrations.update("j14-migration", applied) }
        }
    }
}
