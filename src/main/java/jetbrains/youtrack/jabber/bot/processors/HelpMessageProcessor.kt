/*
 * Replies to the help commands with localized help text, then counts a statistics hit. The text is
 * HTML joined with <br/> and includes worked examples of a command and a search.
 */
package jetbrains.youtrack.jabber.bot.processors

import jetbrains.charisma.main.LocalScoped
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.jabber.bot.JabberMessageListener
import org.springframework.stereotype.Service
import java.util.Locale

@Service
@LocalScoped
open class HelpMessageProcessor : HardcodedMessageProcessor() {
    /**
     * The match is exact, so if the localized help word were help, only "/?" and "/help" would
     * trigger this.
     */
    override fun getPossibleMessagesInLocale(locale: Locale): Set<String> {
        return setOf(
                "/?",
                "/" + localizer.getMsgInLocale("jetbrains.youtrack.jabberbot.help", locale))
    }

    override val ordinal: Int = 1

    override fun internalProcess(message: String) {
        // The statistic is counted only after the send returns, so a send that throws is not
        // counted.
        getMessageListener().sendMessageToUser(helpText)
        statisticsService.incForUser(feature)
    }

    /**
     * The getter rebuilds the whole text from localized messages on every access; nothing is
     * cached.
     */
    private val helpText: String
        get() = localizer.localizedMsg("HelpMessageProcessor.Command_syntax_parts_in_brackets_are_optional_" +
                "issueID_command_comment_comment_s_text") + "<br/>" +
                localizer.localizedMsg("Youtrack.jabber.help.for_example") + " " + applyCommandExample +
                " " + localizer.localizedMsg("youtrack.jabber.help.comment.text") + "<br/>" +
                localizer.localizedMsg("HelpMessageProcessor.To_search_for_issues_type_your_query_starting_with_/_For_example_{0}", searchRequestExample) +
                "<br/>" +
                localizer.localizedMsg("HelpMessageProcessor.To_get_issue_details_type_/_followed_by_it_s_ID_For_example_/TST-154")

    /**
     * Builds an issue ID, then field values, then the comment keyword with a trailing space, to
     * show a command applied to txt-1.
     */
    private val applyCommandExample: String
        get() = ("txt-1 " + localizer.localizedMsg("youtrack.state.open") + " " +
                localizer.localizedMsg("youtrack.priority.critical") + " " +
                localizer.localizedMsg("youtrack.supplied_field.fix_versions.name") + " 4.2 " +
                localizer.localizedMsg("predefined_command_type.comment") + " ")

    /**
     * Builds a query of the form "#<unresolved> <priority>:<major>, <critical>" from localized
     * words.
     */
    private val searchRequestExample: String
        get() = ("#" + localizer.localizedMsg("youtrack.states.unresolved") + " " +
                localizer.localizedMsg("youtrack.supplied_field.priority.name") + ":" +
                localizer.localizedMsg("youtrack.priority.major") + ", " +
                localizer.localizedMsg("youtrack.priority.critical"))

    /**
     * The listener is looked up by bean name on each call, not injected.
     */
    fun getMessageListener(): JabberMessageListener {
        return ServiceLocator.getBean("jabberListener") as JabberMessageListener
    }

    val feature = StatisticsFeatureDescription("jabber", "helpRequest")
}
