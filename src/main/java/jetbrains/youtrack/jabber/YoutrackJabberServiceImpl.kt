/*
 * Keeps one XMPP connection for the host's notifications, built from the configuration fields.
 * connect drops any previous connection, logs in with the configured account and registers the
 * "packetListener" bean for incoming stanzas. send hands each chat message to taskExecutor. On
 * that thread it reconnects when the connection is not authenticated, then sends. connect and that
 * check share this object's monitor, so a thread never reads the connection while another replaces
 * it. The fields, and the lateinit taskExecutor, must be set before the first connect or send.
 */
package jetbrains.youtrack.jabber

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.YoutrackJabberService
import mu.KLogging
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jxmpp.jid.impl.JidCreate
import org.springframework.core.task.TaskExecutor
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/**
 * The Jabber connection of the host: it logs in with the configured account, hands incoming stanzas to the
 * "packetListener" bean and sends chat messages on [taskExecutor].
 */
class YoutrackJabberServiceImpl : YoutrackJabberService {
    lateinit var taskExecutor: TaskExecutor
    var host: String? = null
    /**
     * Defaults to 5222, the usual XMPP client port.
     */
    var port: Int = 5222
    var service: String? = null
    var userName: String? = null
    var password: String? = null
    var legacySSLSupport: Boolean = false
    /**
     * Serves both as the context for STARTTLS and, when legacySSLSupport is on, as the source of
     * the socket factory.
     */
    var sslContext: SSLContext? = null

    private var connection: XMPPTCPConnection? = null

    @Synchronized
    override fun connect() {
        // Disconnects the old connection first, so a reconnect never leaves two open sessions for
        // the account.
        connection?.disconnect()
        val builder = XMPPTCPConnectionConfiguration.builder()
                .setHost(host)
                .setPort(port)
                .setXmppDomain(service)
                .setUsernameAndPassword(userName, password)
                .setSecurityMode(SecurityMode.ifpossible)
        sslContext?.let { context -> builder.setSslContextFactory { context } }
        // With legacy SSL, the socket is encrypted by the factory itself: the configured context's
        // factory, or the JVM default when sslContext is null.
        if (legacySSLSupport) {
            // TLS from the first byte, so no STARTTLS afterwards
            builder.setSocketFactory(sslContext?.socketFactory ?: SSLSocketFactory.getDefault())
                    .setSecurityMode(SecurityMode.disabled)
        }
        val newConnection = XMPPTCPConnection(builder.build())
        // Assigned before login, so a failed login leaves an unauthenticated connection here. The
        // next send sees isAuthenticated false and calls connect again, which disconnects it
        // first.
        connection = newConnection
        newConnection.connect().login()
        // Looked up again on each connect, after login. A bean of another type fails the cast.
        val packetListener = ServiceLocator.getBean("packetListener") as PacketListener
        newConnection.addSyncStanzaListener(packetListener, packetListener.filter)
        logger.info { "Connected to jabber as $userName@$service" }
    }

    /**
     * Returns at once. Delivery happens later on taskExecutor, and its failures are only logged,
     * never reported to the caller.
     */
    override fun send(account: String?, message: String) {
        if (account == null) {
            logger.warn { "No jabber account to send to: $message" }
            return
        }
        taskExecutor.execute {
            try {
                val liveConnection = synchronized(this) {
                    if (connection?.isAuthenticated != true) connect()
                    // Not null here: either the existing connection was authenticated, or connect
                    // returned normally after assigning a new one. If connect throws, control
                    // jumps to the catch below.
                    connection!!
                }
                // "<br/>" becomes a line break, so "a<br/>b" arrives as two lines. A malformed
                // account makes entityBareFrom throw, which ends up in the catch.
                liveConnection.sendStanza(liveConnection.stanzaFactory.buildMessageStanza()
                        .to(JidCreate.entityBareFrom(account))
                        .ofType(Message.Type.chat)
                        .setBody(message.replace("<br/>", "\n"))
                        .build())
            } catch (e: Exception) {
                logger.error(e) { "Can't send jabber message to $account" }
            }
        }
    }

    companion object : KLogging()
}
