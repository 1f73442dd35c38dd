/*
 * Starts the host once per JVM and gives helpers that find seeded users and issues and reset the
 * bot's memory of a user. Client is one XMPP login for an account and resource. It queues the
 * bodies of messages it receives, so a test reads replies in order with time limits. Every Client
 * touches TestHost.context before logging in, so the host and its bot are running before any
 * message is sent.
 */
package jetbrains.youtrack.jabber

import jetbrains.charisma.main.DOMAIN
import jetbrains.charisma.main.PASSWORD
import jetbrains.charisma.main.startHost
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.jabber.bot.XdJabberBotState
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.fail
import org.jxmpp.jid.impl.JidCreate
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The host started once for all tests, as its start does, against the server that .ci/jabber-server runs. */
object TestHost {
    /**
     * The first access starts the host; later accesses reuse it.
     */
    val context by lazy {
        startHost().also {
            // the bot connects on the host's background thread: wait for that job
            persistentEntityStore.asyncProcessor.executor.submit {}.get(30, TimeUnit.SECONDS)
        }
    }

    fun user(login: String) = XdUser.all().first { it.login == login }

    fun issue(id: String) = XdIssue.all().first { it.idReadable == id }

    /** Clears what the bot remembers of the user's last issue. */
    fun forget(login: String) = transientEntityStore.transactional {
        // After this, a command without an issue id has no target until a command with an id or a
        // notification sets one.
        XdJabberBotState.getState(user(login).entity).apply {
            issue = null
            issueChangeTime = null
        }
    }
}

/** A Jabber client of one account, talking to the bot. */
class Client private constructor(account: String, resource: String) {
    /**
     * Filled by Smack's listener thread and polled by the test thread, hence a blocking queue.
     */
    private val replies = LinkedBlockingQueue<String>()
    private val connection = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setHost(DOMAIN).setXmppDomain(DOMAIN).setResource(resource)
            .setUsernameAndPassword(account, PASSWORD).setSecurityMode(SecurityMode.disabled).build())

    init {
        TestHost.context
        // Keeps only messages that have a body and are not from this client's own address, so
        // empty stanzas add nothing to the queue. The listener is added before login, so no reply
        // can arrive unseen.
        connection.addSyncStanzaListener({ replies.add((it as Message).body) }, { it is Message && it.body != null && it.from != connection.user })
        connection.connect().login()
    }

    fun send(text: String, type: Message.Type = Message.Type.chat) = connection.sendStanza(connection.stanzaFactory.buildMessageStanza()
            .to(JidCreate.entityBareFrom("bot@$DOMAIN")).ofType(type).setBody(text).build())

    /**
     * Waits up to 10 seconds; fail throws, ending the test.
     */
    fun reply(): String = replies.poll(10, TimeUnit.SECONDS) ?: fail("no reply from the bot")

    fun ask(text: String): String {
        send(text)
        return reply()
    }

    /**
     * Waits 2 seconds and passes only if nothing arrived.
     */
    fun noReply() = assertNull(replies.poll(2, TimeUnit.SECONDS))

    companion object {
        private val clients = HashMap<String, Client>()

        // Keyed "account/resource", so the same pair always reuses one connection.
        fun of(account: String, resource: String = "test") = clients.getOrPut("$account/$resource") { Client(account, resource) }
    }
}
