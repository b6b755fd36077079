package jetbrains.jetpass

import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.api.settings.JabberSettings
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Needs the local XMPP server that .ci/run starts: domain localhost on port 15222, accounts hub and reader. */
class JabberJobsTest {
    @Test
    fun `J44 a test jabber message goes through the server of the settings to the account`() {
        val received = LinkedBlockingQueue<String>()
        val reader = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("127.0.0.1").setPort(15222).setXmppDomain("localhost")
                .setUsernameAndPassword("reader", "readersecret").setSecurityMode(SecurityMode.disabled).build())
        reader.addAsyncStanzaListener({ received.add((it as Message).body) }, MessageTypeFilter.CHAT)
        reader.connect().login()
        try {
            asAdmin {
                api.settingsDAO.update("jabber", object : JabberSettings {
                    override val id get() = ""
                    override val isEnabled get() = true
                    override val host get() = "127.0.0.1"
                    override val port get() = 15222
                    override val serviceName get() = "localhost"
                    override val isSASLEnabled get() = true
                    override val login get() = "hub"
                    override val password get() = "hubsecret"
                })
                api.settingsDAO.testJabber("reader@localhost")
            }
            assertEquals("This is a test message: the Jabber settings work.", received.poll(10, TimeUnit.SECONDS))
        } finally {
            reader.disconnect()
            asAdmin { api.settingsDAO.reset("jabber") }
        }
    }
}
