/*
 * Holds the single mail-server settings record and sends HTML mail through it with JavaMail. The
 * public sending methods all funnel into deliver, which builds session properties from the stored
 * fields, composes a UTF-8 message and sends it over one transport connection. send and sendMail
 * first refuse when enabled is false; test skips that check. reset supplies the defaults and also
 * runs when the singleton is first made. Every failure reaches the caller as a
 * NotificationException carrying a message key.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.notification.NotificationException
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import mu.KotlinLogging
import java.util.Properties
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

private val logger = KotlinLogging.logger {}

/**
 * The mail server the server sends its mail through. [protocol] is "SMTP" (plain, upgraded with
 * STARTTLS when the server offers it), "SMTP+TLS" (STARTTLS required) or "SMTPS" (TLS from the
 * start); [sslKeyStore] optionally holds a client key for TLS.
 */
class XdSMTPSettings(entity: Entity) : XdSettings(entity) {
    companion object : XdUUIDSingletonEntityType<XdSMTPSettings>() {
        const val TYPE = "smtp"
        const val DEFAULT_PORT = 25
        const val DEFAULT_PROTOCOL = "SMTP"

        /** Connect and read timeout, in milliseconds. */
        private const val TIMEOUT = 30_000

        /**
         * A new singleton starts from the same values reset restores: disabled, port 25, protocol
         * "SMTP", and no host, sender, credentials or key store.
         */
        override fun XdSMTPSettings.initSingleton() = reset()
    }

    override val type: String get() = TYPE

    var enabled by xdBooleanProp()
    var host by xdStringProp()
    var port by xdIntProp(default = DEFAULT_PORT)
    var protocol by xdRequiredStringProp()
    var from by xdStringProp()
    var login by xdStringProp()
    var password by xdStringProp()
    var sslKeyStore by xdLink0_1(XdKeyStore)

    /** [sslKeyStore] under its other name; the same link. */
    var key by xdLink0_1(XdKeyStore, dbName = "sslKeyStore")

    override fun reset() {
        enabled = false
        host = null
        port = DEFAULT_PORT
        protocol = DEFAULT_PROTOCOL
        from = null
        login = null
        password = null
        sslKeyStore = null
    }

    /** Sends a test message to [email], whether or not mail is enabled. */
    fun test(email: String) {
        deliver(email, null, "Test message", "<p>This is a test message: the mail settings work.</p>", null)
    }

    /** Sends an HTML mail to [user] at [address]; [unsubscribeURL] goes into a List-Unsubscribe header. */
    fun send(user: XdUser, address: String, subject: String, htmlText: String, unsubscribeURL: String?) {
        if (!enabled) throw NotificationException("smtp.disabled", "Sending e-mail is disabled")
        deliver(address, user.visibleName, subject, htmlText, unsubscribeURL)
    }

    /** Sends an HTML mail to [to] (invitations, address verification); fails when mail is disabled. */
    fun sendMail(to: String, subject: String, htmlText: String) {
        if (!enabled) throw NotificationException("smtp.disabled", "Sending e-mail is disabled")
        deliver(to, null, subject, htmlText, null)
    }

    private fun deliver(to: String, toName: String?, subject: String, htmlText: String, unsubscribeURL: String?) {
        // Every sending path ends here, so a missing host fails before any connection is
        // attempted.
        val host = host ?: throw NotificationException("smtp.host.missing", "The SMTP host is not set")
        // Only "SMTPS" (in any case) selects the smtps scheme, and "SMTP+TLS" stays on smtp.
        // Property names take the scheme as their prefix, so port 465 under SMTPS is stored as
        // mail.smtps.port.
        val ssl = protocol.equals("SMTPS", ignoreCase = true)
        val scheme = if (ssl) "smtps" else "smtp"
        val props = Properties().apply {
            put("mail.$scheme.host", host)
            put("mail.$scheme.port", port.toString())
            // Authentication is requested exactly when a login is set; a password without a login
            // does not turn it on.
            put("mail.$scheme.auth", (login != null).toString())
            put("mail.$scheme.connectiontimeout", TIMEOUT.toString())
            put("mail.$scheme.timeout", TIMEOUT.toString())
            put("mail.$scheme.writetimeout", TIMEOUT.toString())
            // STARTTLS settings apply only to the smtp scheme, because smtps is already encrypted
            // from the first byte.
            if (!ssl) {
                put("mail.smtp.starttls.enable", "true")
                // contains matches "SMTP+TLS", making STARTTLS mandatory. Plain "SMTP" only
                // enables it when the server offers it.
                if (protocol.contains("TLS", ignoreCase = true)) put("mail.smtp.starttls.required", "true")
            }
            // With a key store present, its SSL context's socket factory is used for the TLS
            // connection.
            sslKeyStore?.let { put("mail.$scheme.ssl.socketFactory", it.toSSLContext().socketFactory) }
        }
        // The sender falls back to the login, then to a fixed local name at the host.
        val sender = from ?: login ?: "jetpass@$host"
        try {
            val session = Session.getInstance(props)
            val message = MimeMessage(session).apply {
                setFrom(InternetAddress(sender))
                // The recipient name is null for tests and sendMail, so only the address appears.
                setRecipient(Message.RecipientType.TO, InternetAddress(to, toName, "UTF-8"))
                setSubject(subject, "UTF-8")
                setContent(htmlText, "text/html; charset=UTF-8")
                unsubscribeURL?.let { addHeader("List-Unsubscribe", "<$it>") }
                sentDate = java.util.Date()
            }
            // use closes the transport even when connecting or sending throws.
            session.getTransport(scheme).use { transport ->
                transport.connect(host, port, login, password)
                transport.sendMessage(message, message.allRecipients)
            }
            logger.info { "Mail \"$subject\" sent to $to via $host:$port" }
        } catch (e: MessagingException) {
            // Connection, authentication and sending errors are wrapped with the host and port so
            // the cause stays visible.
            throw NotificationException("smtp.send.failed", "Cannot send e-mail to $to via $host:$port: ${e.message}", e)
        } catch (e: java.io.UnsupportedEncodingException) {
            // This is raised when the recipient's display name cannot be encoded as UTF-8.
            throw NotificationException("smtp.send.failed", "Cannot send e-mail to $to: ${e.message}", e)
        }
    }
}
