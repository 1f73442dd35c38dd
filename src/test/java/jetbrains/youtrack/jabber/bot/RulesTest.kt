/*
 * Checks the rules the bot relies on, mostly by calling them directly: splitting issue ids from a
 * command, cutting summaries, the timing kept in a user's bot state, and how the processors
 * container orders processors and recovers from one that throws. The last test goes through a
 * Client. It swaps the processors of the running host and puts the original list back in finally,
 * so later tests see the usual set.
 */
package jetbrains.youtrack.jabber.bot

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.jabber.Client
import jetbrains.youtrack.jabber.TestHost
import jetbrains.youtrack.jabber.bot.processors.IMessageProcessor
import jetbrains.youtrack.jabber.bot.processors.SearchRequestMessageProcessor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The rules that the bot's jobs rest on. */
class RulesTest {
    @Test
    fun `issue ids are split from the command only when they lead it`() {
        val splitter = StateLessMessageSplitter()
        // Ids are split while they lead the message, separated by commas or spaces.
        assertEquals(listOf("XX-1", "XX-2") to "fixed", splitter.splitIssuesIdsAndCommands("XX-1, XX-2 fixed"))
        assertEquals(listOf("XX-1") to "", splitter.splitIssuesIdsAndCommands("XX-1"))
        // An id after the command text stays part of the command.
        assertEquals(emptyList<String>() to "fixed XX-1", splitter.splitIssuesIdsAndCommands("fixed XX-1"))
        // a command that starts like an issue id takes the whole message
        assertEquals(emptyList<String>() to "XX-1 XX-2-3 fixed", splitter.splitIssuesIdsAndCommands("XX-1 XX-2-3 fixed"))
    }

    @Test
    fun `summaries over 146 characters are cut`() {
        // 146 characters pass unchanged. 147 are cut to 146 plus "...", 149 in all.
        assertEquals("a".repeat(146), SearchRequestMessageProcessor.cutSummary("a".repeat(146)))
        assertEquals("a".repeat(146) + "...", SearchRequestMessageProcessor.cutSummary("a".repeat(147)))
    }

    @Test
    fun `the bot state tells issues that came without delay, and forgets an old issue`() = transientEntityStore.transactional {
        val (first, second, third) = listOf("PRJ-1", "PRJ-2", "PRJ-3").map { TestHost.issue(it) }
        val state = XdJabberBotState.getState(TestHost.user("twin2").entity)
        state.setLastNotificationIssue(first)
        // A first notification has no earlier one to follow closely, so false. The second follows
        // at once, so true.
        assertEquals(false, state.issuesCameWithoutDelay)
        state.setLastNotificationIssue(second)
        assertEquals(true, state.issuesCameWithoutDelay)
        val longAgo = System.currentTimeMillis() - 2000
        state.issueChangeTime = longAgo
        // The same issue again keeps the older change time; the assertion below sees longAgo.
        state.setLastNotificationIssue(second)
        assertEquals(second.entity to longAgo, state.issue?.entity to state.issueChangeTime)
        state.setLastNotificationIssue(third)
        // A different issue coming 2 seconds after the last change does not count as without
        // delay.
        assertEquals(false, state.issuesCameWithoutDelay)
        state.cleanExpiredParams()
        assertEquals(third.entity, state.issue?.entity)
        // 1 second past the limit, cleanExpiredParams drops the issue and sets the time to 0
        // rather than null.
        state.issueChangeTime = System.currentTimeMillis() - JabberMessageListener.MAX_TIME_AFTER_LAST_NOTIFICATION - 1000
        state.cleanExpiredParams()
        assertEquals(null to 0L, state.issue to state.issueChangeTime)
    }

    @Test
    fun `processors answer by ordinal, and one that throws gives way to the next`() {
        val container = ServiceLocator.getBean("messageProcessorsContainer") as MessageProcessorsContainer
        val processors = container.processors
        val failing = object : IMessageProcessor {
            // Ordinal -1 places it before the others. Its exception produces the "Got an
            // exception" reply, and the next processor still answers.
            override val ordinal = -1
            override fun tryProcess(message: String) = throw IllegalStateException("test")
        }
        container.processors = processors + failing
        try {
            // A banned account, so the next processor's answer is the ban message.
            val user = Client.of("banned")
            assertEquals("Got an exception processing your request.", user.ask("/?"))
            assertEquals("User with jabber account banned@localhost is banned.", user.reply())
        } finally {
            container.processors = processors
        }
    }
}
