/*
 * Exercises the bot end to end. Each test sends chat messages from Client accounts to the bot's
 * account, checks the text replies, and reads or changes the seeded data through the entity store.
 * The host and the clients are shared by all tests, since the context is lazy and Client.of caches
 * connections. Replies therefore queue per client across tests, and the bot remembers each user's
 * last issue; tests that depend on that memory call TestHost.forget first. Settings turned off in
 * a test are turned back on in finally blocks, so later tests see Jabber and the bot enabled.
 */
package jetbrains.youtrack.jabber

import jetbrains.charisma.main.notifyUser
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.api.notifications.JabberConnectionConfigurator
import jetbrains.youtrack.api.notifications.JabberSendListenerFactory
import jetbrains.youtrack.api.notifications.MessageSendListener
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.jabber.bot.XdJabberBotState
import jetbrains.youtrack.persistent.XdUser
import org.jivesoftware.smack.packet.Message
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import webr.framework.controller.WebLocalScope
import kotlin.concurrent.thread

/** One test a job, through the module as the host's start joins it, talking to the bot over Jabber. */
class BotTest {
    /**
     * Client.of returns the cached connection, so every test instance talks through the same two
     * logins.
     */
    private val user = Client.of("user")
    private val admin = Client.of("admin")

    /**
     * Passes the reply as the failure message, so a failed check shows the whole answer.
     */
    private fun assertStarts(prefix: String, reply: String) = assertTrue(reply.startsWith(prefix), reply)

    private fun assertHas(part: String, reply: String) = assertTrue(reply.contains(part), reply)

    @Test
    fun `configure connects the bot, which answers help`() {
        assertStarts("Command syntax", user.ask("/help"))
        assertStarts("Command syntax", user.ask("/?"))
    }

    @Test
    fun `only chat messages with a body are processed`() {
        // A normal-type message and a blank body should both be ignored. If the bot had answered
        // "/stat", its refusal would sit first in the queue and the ask below would fail. noReply
        // then checks that nothing else arrived.
        user.send("/stat", Message.Type.normal)
        user.send("  ")
        assertStarts("Command syntax", user.ask("/?"))
        user.noReply()
    }

    @Test
    fun `a notification makes its issue the one that the next command goes to`() {
        // Without this, an issue left by an earlier test could be the target of the command below.
        TestHost.forget("user")
        notifyUser(TestHost.context, "user", "PRJ-2")
        // The notification itself arrives as a reply. PRJ-2 is even and 2 % 3 != 0, so its State
        // is Open.
        assertEquals("PRJ-2 Sample issue 2: State Open", user.reply())
        assertStarts("Command successfully applied to issue PRJ-2", user.ask("Minor"))
        assertEquals("Minor", TestHost.issue("PRJ-2").entity.getProperty("Priority"))
    }

    @Test
    fun `the send listener runs its callbacks with its container set, inside a transaction`() {
        // The user's state is created in its own committed transaction, so the state made in
        // onSuccess is a second one.
        val twin = TestHost.user("twin1").entity
        transientEntityStore.transactional { XdJabberBotState.getState(twin) }
        val seen = ArrayList<Any?>()
        var duplicate: XdJabberBotState? = null
        val onSuccess = _FunctionTypes._void_P1_E0<Array<String>> {
            seen += WebLocalScope.getContainerDontCreate()
            // a second state of one user: the end of the transaction refuses it
            duplicate = XdJabberBotState.new { user = XdUser(twin) }
        }
        val onError = _FunctionTypes._void_P1_E0<Exception> { seen += WebLocalScope.getContainerDontCreate() }
        lateinit var listener: MessageSendListener
        thread {
            listener = (TestHost.context.getBean("jabberSendListenerFactory") as JabberSendListenerFactory)
                    .createContainerAwareListener(onSuccess, onError)
        }.join()
        listener.error(Exception("test"))
        // error runs its callback without throwing. ok runs its callback, then the duplicate state
        // is refused when its transaction ends. Either way, seen holds two entries.
        assertThrows(IllegalStateException::class.java) { listener.ok(arrayOf("twin1@localhost")) }
        transientEntityStore.delete(duplicate!!.entity)
        val container = (listener as ContainerAware).container
        assertEquals(listOf(container, container), seen)
        assertNotEquals(container, WebLocalScope.getContainerDontCreate())
    }

    @Test
    fun `configure with Jabber off clears the server, and disconnect the password`() {
        val configurator = TestHost.context.getBean(JabberConnectionConfigurator::class.java)
        val service = configurator.create() as YoutrackJabberServiceImpl
        // With Jabber enabled, the service takes server and port from the seeded settings:
        // localhost and 5222.
        configurator.configure(service, false)
        assertEquals("localhost" to 5222, service.host to service.port)
        transientEntityStore.transactional { xdNotificationsConfig.enableJabber = false }
        try {
            configurator.configure(service, false)
        } finally {
            transientEntityStore.transactional { xdNotificationsConfig.enableJabber = true }
        }
        // With Jabber disabled, configure leaves host "" and port 0.
        assertEquals("" to 0, service.host to service.port)
        configurator.disconnect(service)
        assertNull(service.password)
    }

    @Test
    fun `the bot tells the sender whom it cannot serve`() {
        // stranger matches no seeded user. twin1 and twin2 are both seeded with shared@localhost.
        assertStarts("Cannot apply command. Cannot find user with that jabber account: stranger@localhost", Client.of("stranger").ask("hi"))
        assertStarts("Cannot apply command. We found more than one user with the same jabber ID: shared@localhost", Client.of("shared").ask("hi"))
        transientEntityStore.transactional { xdNotificationsConfig.enableJabberBot = false }
        try {
            assertStarts("Jabber Bot is disabled", user.ask("/?"))
        } finally {
            transientEntityStore.transactional { xdNotificationsConfig.enableJabberBot = true }
        }
        // A message from the bot's own account gets no answer.
        Client.of("bot").send("/?")
        Client.of("bot").noReply()
    }

    @Test
    fun `a banned user is refused`() {
        assertEquals("User with jabber account banned@localhost is banned.", Client.of("banned").ask("/?"))
    }

    @Test
    fun `server statistics are for admins`() {
        // admin is seeded with ADMIN_READ_APP. user has no permissions and is refused below.
        val stat = admin.ask("/stat")
        assertStarts("Available memory: ", stat)
        assertHas("Online users: 1", stat)
        assertHas("Pending asynchronous jobs: 0", stat)
        assertEquals("You don't have permissions to view server statistics.", user.ask("/stat"))
    }

    @Test
    fun `search lists issues, shows one issue, and helps when it finds nothing`() {
        val list = user.ask("/sample")
        // Twelve issues match. The reply lists ten and ends with "And more...".
        assertStarts("PRJ-1 Sample issue 1, PRJ-2 Sample issue 2, ", list)
        assertTrue(list.endsWith("PRJ-10 Sample issue 10  And more..."), list)
        // PRJ-3 is odd, so it has a description. 3 % 3 == 0 gives Fixed, and 3 % 4 == 3 picks
        // Critical.
        assertEquals("PRJ-3 Sample issue 3 \n\nState: Fixed\nPriority: Critical\nSteps to reproduce sample issue 3", user.ask("/PRJ-3"))
        assertStarts("No issues found for your request: Crit\n\nPossible cases:\n\n\n Critical (Priority)", user.ask("/Crit"))
        assertStarts("Problems parsing search request:\n\nUnknown field: Stat \n\n\nPossible cases:\n\n\n Open (State)", user.ask("/Stat: Op"))
    }

    @Test
    fun `commands with ids are applied, or refused with the reason`() {
        // The order of the two ids in the reply can vary, so the reply is normalized before
        // comparing. The comment "looks fine" goes to both issues, hence the count of 2 below.
        assertEquals("Command successfully applied to issues PRJ-6, PRJ-5Priority Critical \ncomment \n ",
                user.ask("PRJ-5 PRJ-6 Critical comment looks fine").replace("PRJ-5, PRJ-6", "PRJ-6, PRJ-5"))
        assertEquals(2, transientEntityStore.getAll("IssueComment").count { it.getProperty("text") == "looks fine" })
        assertStarts("Command successfully applied to issue PRJ-7State Fixed", user.ask("PRJ-7 Fixed comment"))
        assertStarts("Error:\nIssue PRJ-99 is unknown.", user.ask("PRJ-99 Fixed"))
        // ADM-1 belongs to a project visible only to admin.
        assertStarts("Error:\nYou don't have permissions to update issue ADM-1.", user.ask("ADM-1 Fixed"))
        assertStarts("Command required. For example, type:\n\nPRJ-5 Fixed", user.ask("PRJ-5"))
        assertStarts("Fixd Possible options:\n\n Fixed (State)", user.ask("PRJ-5 Fixd"))
    }

    @Test
    fun `a command with no id goes to the issue of the last command or notification`() {
        TestHost.forget("admin")
        // After forget there is no remembered issue. After the PRJ-8 command, a bare "Normal" goes
        // to PRJ-8.
        assertStarts("Cannot determine issue to apply the command to.", admin.ask("Fixed"))
        assertStarts("Command successfully applied to issue PRJ-8", admin.ask("PRJ-8 Major"))
        assertStarts("Command successfully applied to issue PRJ-8Priority Normal", admin.ask("Normal"))
        notifyUser(TestHost.context, "admin", "PRJ-9")
        notifyUser(TestHost.context, "admin", "PRJ-11")
        // Drains the two notification messages, so the next ask reads the bot's answer. The two
        // issues came close together, which triggers the warning.
        admin.reply()
        admin.reply()
        assertStarts("Warning! Are you sure PRJ-11 is the issue ID you wanted to modify?", admin.ask("Normal"))
    }
}
