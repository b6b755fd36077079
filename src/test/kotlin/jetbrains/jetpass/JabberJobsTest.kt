/*
 * Checks that the server's test-message call for the Jabber settings sends a chat message through
 * the configured XMPP server to the named account. The companion starts prosody once before all
 * tests if nothing listens on the port: it writes a throwaway config into a temp directory,
 * registers both accounts with prosodyctl and waits for the port. stopProsody ends that process
 * after all tests. The test connects the reader account with Smack and collects chat bodies into a
 * queue from the listener thread. It then stores the settings as admin, triggers the test message,
 * waits for it, and finally disconnects and resets the settings.
 */
package jetbrains.jetpass

import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.api.settings.JabberSettings
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.io.IOException
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Talks to a local XMPP server on 127.0.0.1:15222, domain localhost, accounts jetpass and reader, no TLS. When
 * none answers there, starts Debian's prosody (`apt-get install prosody`) for the test and stops it after.
 */
class JabberJobsTest {
    companion object {
        private var prosody: Process? = null

        /**
         * Probes the port by opening and closing a TCP connection; any IOException counts as no
         * server.
         */
        private fun answers() = try { Socket("127.0.0.1", 15222).close(); true } catch (e: IOException) { false }

        /**
         * Runs a command with the child's output shown on the test console and fails with the
         * joined command line as message on a non-zero exit status.
         */
        private fun run(vararg command: String) = check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { command.joinToString(" ") }

        @JvmStatic
        @BeforeAll
        fun startProsody() {
            // An already running server is used as it is; prosody then stays null, so stopProsody
            // does nothing.
            if (answers()) return
            val dir = Files.createTempDirectory("prosody").toFile()
            val config = File(dir, "prosody.cfg.lua")
            // Without its posix module prosody runs as root too; prosodyctl started by root works as the prosody user.
            config.writeText("""
                pidfile = "$dir/prosody.pid"
                data_path = "$dir/data"
                daemonize = false
                interfaces = { "127.0.0.1" }
                c2s_ports = { 15222 }
                s2s_ports = { }
                c2s_require_encryption = false
                allow_unencrypted_plain_auth = true
                authentication = "internal_hashed"
                modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "offline" }
                modules_disabled = { "tls"; "s2s"; "posix" }
                VirtualHost "localhost"
            """.trimIndent())
            // Creates the data directory the config names, plus a certs directory, before
            // prosodyctl or prosody touch them.
            File(dir, "data").mkdirs()
            File(dir, "certs").mkdirs()
            // Under root the temp tree is handed to the prosody user, because prosodyctl run by
            // root works as that user and must write into data.
            if (System.getProperty("user.name") == "root") run("chown", "-R", "prosody:prosody", dir.path)
            // These accounts and passwords are the ones the settings and the reader connection use
            // below.
            run("prosodyctl", "--config", config.path, "register", "jetpass", "localhost", "jetpasssecret")
            run("prosodyctl", "--config", config.path, "register", "reader", "localhost", "readersecret")
            // With daemonize off, the started Process is the server itself, so destroying it stops
            // prosody; all its output goes to prosody.log.
            prosody = ProcessBuilder("prosody", "--config", config.path).redirectErrorStream(true).redirectOutput(File(dir, "prosody.log")).start()
            var tries = 50
            // Waits at most 50 times 200 ms, about ten seconds; on timeout it falls through
            // silently and the reader's connect fails instead.
            while (!answers() && tries-- > 0) Thread.sleep(200)
        }

        @JvmStatic
        @AfterAll
        fun stopProsody() {
            // Asks the process to end and kills it forcibly if it is still alive ten seconds
            // later.
            prosody?.run { destroy(); if (!waitFor(10, TimeUnit.SECONDS)) destroyForcibly() }
        }
    }

    @Test
    fun `J44 a test jabber message goes through the server of the settings to the account`() {
        // Stanzas arrive on Smack's listener thread, so a blocking queue hands the bodies to the
        // test thread.
        val received = LinkedBlockingQueue<String>()
        val reader = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("127.0.0.1").setPort(15222).setXmppDomain("localhost")
                .setUsernameAndPassword("reader", "readersecret").setSecurityMode(SecurityMode.disabled).build())
        // The filter passes only chat-type messages, so each stanza reaching the lambda is a
        // Message whose body is queued.
        reader.addAsyncStanzaListener({ received.add((it as Message).body) }, MessageTypeFilter.CHAT)
        // The reader is online before the settings are stored and the message is sent.
        reader.connect().login()
        try {
            asAdmin {
                // Points the server at the local prosody with SASL login as the registered jetpass
                // account, matching the plain unencrypted auth that the config allows.
                api.settingsDAO.update("jabber", object : JabberSettings {
                    override val id get() = ""
                    override val isEnabled get() = true
                    override val host get() = "127.0.0.1"
                    override val port get() = 15222
                    override val serviceName get() = "localhost"
                    override val isSASLEnabled get() = true
                    override val login get() = "jetpass"
                    override val password get() = "jetpasssecret"
                })
                api.settingsDAO.testJabber("reader@localhost")
            }
            // poll returns null after ten seconds, so a missing message fails the assertion
            // instead of hanging the test.
            assertEquals("This is a test message: the Jabber settings work.", received.poll(10, TimeUnit.SECONDS))
        } finally {
            // Runs even when the assertion fails, so the connection is closed and the stored
            // Jabber settings are reset for later tests.
            reader.disconnect()
            asAdmin { api.settingsDAO.reset("jabber") }
        }
    }
}
