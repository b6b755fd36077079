/*
 * Stores the XMPP account the server sends from and delivers single chat messages through it with
 * Smack. Both test and sendMessage end in deliver, which opens a fresh connection for each
 * message, logs in, sends one stanza and then disconnects. Only sendMessage checks the enabled
 * flag. Every failure reaches the caller as a NotificationException.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.notification.NotificationException
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp
import mu.KotlinLogging
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StanzaBuilder
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jxmpp.jid.impl.JidCreate

private val logger = KotlinLogging.logger {}

/**
 * The XMPP (Jabber) account the server sends its instant messages from. [serviceName] is the XMPP
 * domain (the host when unset); without [saslEnabled] only the simple PLAIN mechanism is used.
 */
class XdJabberSettings(entity: Entity) : XdSettings(entity) {
    companion object : XdUUIDSingletonEntityType<XdJabberSettings>() {
        const val TYPE = "jabber"
        const val DEFAULT_PORT = 5222

        /** Connect and reply timeout, in milliseconds. */
        private const val TIMEOUT = 30_000

        override fun XdJabberSettings.initSingleton() = reset()
    }

    override val type: String get() = TYPE

    var enabled by xdBooleanProp()
    var host by xdStringProp()
    var port by xdIntProp(default = DEFAULT_PORT)
    var serviceName by xdStringProp()
    var saslEnabled by xdBooleanProp()
    var login by xdStringProp()
    var password by xdStringProp()

    /**
     * After a reset, saslEnabled is true, so SASL mechanisms are not narrowed to PLAIN.
     */
    override fun reset() {
        enabled = false
        host = null
        port = DEFAULT_PORT
        serviceName = null
        saslEnabled = true
        login = null
        password = null
    }

    /** Sends a test message to [jabber], whether or not messaging is enabled. */
    fun test(jabber: String) = deliver(jabber, "This is a test message: the Jabber settings work.")

    /** Sends [text] to the XMPP address [to] (address verification); fails when messaging is disabled. */
    fun sendMessage(to: String, text: String) {
        if (!enabled) throw NotificationException("jabber.disabled", "Sending Jabber messages is disabled")
        deliver(to, text)
    }

    private fun deliver(to: String, text: String) {
        // Host and login must be set before any connection is tried. An unset password is sent as
        // an empty string.
        val host = host ?: throw NotificationException("jabber.host.missing", "The Jabber host is not set")
        val login = login ?: throw NotificationException("jabber.login.missing", "The Jabber login is not set")
        try {
            // The domain falls back to the host. TLS is used when the server offers it. The
            // connect timeout is 30 000 ms.
            val config = XMPPTCPConnectionConfiguration.builder()
                    .setHost(host)
                    .setPort(port)
                    .setXmppDomain(serviceName ?: host)
                    .setUsernameAndPassword(login, password.orEmpty())
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                    .setConnectTimeout(TIMEOUT)
                    .apply { if (!saslEnabled) addEnabledSaslMechanism("PLAIN") }
                    .build()
            // The reply timeout uses the same 30 000 ms and bounds each wait for a server answer,
            // such as during login.
            val connection = XMPPTCPConnection(config).apply { replyTimeout = TIMEOUT.toLong() }
            try {
                connection.connect().login()
                connection.sendStanza(StanzaBuilder.buildMessage().to(JidCreate.from(to)).ofType(Message.Type.chat).setBody(text).build())
            } finally {
                // Runs even when connect, login or send throws, so no connection stays open.
                connection.disconnect()
            }
            logger.info { "Jabber message sent to $to via $host:$port" }
        } catch (e: NotificationException) {
            // A NotificationException is passed on as it is, so the wrapping below never nests one
            // inside another.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as an address JidCreate rejects or a refused login, becomes
            // "jabber.send.failed" with host, port and the cause's message.
            throw NotificationException("jabber.send.failed", "Cannot send a Jabber message to $to via $host:$port: ${e.message}", e)
        }
    }
}
