/*
 * Treats any chat message that starts with a slash as an issue search for the current user and
 * replies through the injected message listener. tryProcess runs the query through the user's
 * search request and then takes one of three branches. Parse errors get the error texts plus
 * parser suggestions. A query that names one issue, when that issue is also the only match, gets a
 * detailed view. Otherwise up to ten matching issues are listed, with a note when there are more.
 * Once the prefix check passes, the message is always claimed, even when something throws.
 */
package jetbrains.youtrack.jabber.bot.processors

import com.jetbrains.teamsys.dnq.database.EntityOperations

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.service.SingleIssueAnalyzer
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.smartui.filter.FilterData
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.jabber.bot.JabberMessageListener
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.isEmpty

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class SearchRequestMessageProcessor : IMessageProcessor {

    @Autowired
    lateinit var messageListener: JabberMessageListener

    @Autowired
    lateinit var singleIssueAnalyzer: SingleIssueAnalyzer

    override val ordinal: Int
        get() = 3

    /**
     * Counted once per search, only after searchRequest.search returns without throwing.
     */
    val feature = StatisticsFeatureDescription("jabber", "queryRequest")

    override fun tryProcess(message: String): Boolean {
        // Returning false leaves non-slash text to other processors. For example, "/#Open" becomes
        // the query "#Open".
        if (!message.startsWith("/")) {
            return false
        }
        val trimmedMessage = message.substring(1)

        val searchRequest = userProfileService.getSearchRequest(currentUser.get())
        try {

            val filterData = searchRequest.search(trimmedMessage, null)
            statisticsService.incForUser(feature)
            when {
                filterData.parseErrors.isNotEmpty() -> {
                    checkErrors(filterData, trimmedMessage)
                    return true
                }

                // When this returns true, tryOneIssueFound has already sent its own reply.
                tryOneIssueFound(filterData, trimmedMessage) -> return true

                else -> {
                    // Takes the first page, from offset 0, with at most SHOW_ISSUES_NUMBER (10)
                    // issues.
                    val issues = filterData.getPage(0, SHOW_ISSUES_NUMBER)
                    if (issues.asQuery(XdIssue).isEmpty) {
                        var suggestMessage = localizer.localizedMsg("SearchRequestProcessor.No_issues_found_for_your_request_{0}", trimmedMessage)
                        val parserSuggestions = makeSuggestions(trimmedMessage)

                        if (parserSuggestions.isNotBlank()) {
                            suggestMessage += getPossibleOptions(parserSuggestions)
                        }
                        suggestMessage += "<br/>" + JabberMessageListener.helpMessage

                        messageListener.sendMessageToUser(suggestMessage)

                        return true
                    }
                    // Each entry is the readable id, a space and the summary cut by cutSummary.
                    // Entries are joined with ", " and one trailing space is added.
                    var issueIds = issues.joinToString(", ") {
                        val xdIssue = XdIssue(it)
                        xdIssue.idReadable + ' ' + cutSummary(xdIssue.summary!!)
                    } + " "
                    // Fetching a single issue at offset 10 shows whether more than ten match
                    // without counting them all. With 11 matches, the list is wrapped in the "and
                    // more" message.
                    if (filterData.getPage(SHOW_ISSUES_NUMBER, 1).isNotEmpty()) {
                        issueIds = localizer.localizedMsg("SearchRequestProcessor.{issue_ids_list}_And_more", issueIds)
                    }
                    messageListener.sendMessageToUser(issueIds)

                    return true
                }
            }
        } catch (t: Throwable) {
            // Catches Throwable, so failures inside the branches above, including
            // sendMessageToUser, also end here with the generic reply.
            messageListener.sendMessageToUser(
                    localizer.localizedMsg("SearchRequestProcessor.Some_problems_occured_while_parsing_your_search_request_<br/>") +
                            "<br/>" + JabberMessageListener.helpMessage
            )
            return true
        }

    }

    /**
     * Builds the reply from the id and cut summary, then "name: value" lines for the first four
     * custom fields in the project's sorted order, then the description. The whole text is capped
     * at 2000 characters.
     */
    private fun issueToDetailedString(issue: Entity): String {
        val wrapped = XdIssue(issue)
        var result = wrapped.idReadable + " " + cutSummary(wrapped.summary!!) + " <br/>"

        val project = wrapped.project.entity
        val sortedFields = (project.asPersistentClass() as ProjectImpl).getSortedFields(project).take(SHOW_CUSTOM_FIELDS_NUMBER)

        for (field in sortedFields) {

            val prototype = field.getLink("prototype")!!
            val name = (prototype.asPersistentClass() as AbstractCustomFieldPrototypeImpl).getNamePresentation(prototype)
            result += "<br/>$name: ${(field.asPersistentClass() as ProjectCustomFieldImpl).getValuePresentation(issue, field)}"
        }

        // A null or empty description is replaced by the localized placeholder.
        result += "<br/>" + if (wrapped.description?.isNotEmpty() != true)
            localizer.localizedMsg("SearchRequestProcessor.No_description")
        else
            wrapped.description

        // Longer text keeps its first 1996 characters plus "...", so the result is 1999
        // characters.
        if (result.length > 2000) {
            result = result.substring(0, 1996) + "..."
        }
        return result
    }

    private fun makeSuggestions(query: String): String {
        // Asks the parser for at most 10 options, with the caret at the end of the query. An empty
        // string tells callers to skip the options block, because they test isNotBlank.
        val suggestions = parser.suggest(null, query, Context(), query.length, SUGGESTIONS_LIMIT)
        if (suggestions.isNotEmpty()) {
            return suggestions.joinToString { "<br/> ${it.option} (${it.description})" }
        }
        return ""
    }

    /**
     * Both conditions must hold: the analyzer finds an issue in the message, and the filter
     * returns exactly that issue alone. take(2) is enough to tell one result from several.
     */
    private fun tryOneIssueFound(filterData: FilterData, message: String): Boolean {
        val requestedIssue = singleIssueAnalyzer.getSingleRequestedIssue(filterData.context, message)
        if (!EntityOperations.equals(requestedIssue, null)) {
            val issues = filterData.getIssues(true, false)
            val filterIssues = issues.take(2)
            if (filterIssues.size == 1 && filterIssues.first() == requestedIssue) {
                messageListener.sendMessageToUser(issueToDetailedString(requestedIssue))
                return true
            }
        }
        return false
    }

    /**
     * Lists each parse error's text, then any suggestions, then the help text, all sent as one
     * message.
     */
    private fun checkErrors(filterData: FilterData, message: String) {
        var errorMessage = localizer.localizedMsg("SearchRequestProcessor.Problems_parsing_search_request_<br/>") + "<br/>"
        for (parseError in filterData.parseErrors) {
            errorMessage += parseError.getMessage(filterData.context) + " <br/>"
        }

        val parserSuggestions = makeSuggestions(message)
        if (parserSuggestions.isNotBlank()) {
            errorMessage += getPossibleOptions(parserSuggestions)
        }

        errorMessage += JabberMessageListener.helpMessage
        messageListener.sendMessageToUser(errorMessage)
    }

    private fun getPossibleOptions(parserSuggestions: String) =
            "<br/>" + localizer.localizedMsg("SearchRequestProcessor.<br/>Possible_cases_<br/>") + "<br/>" + parserSuggestions

    companion object {
        private const val SUGGESTIONS_LIMIT = 10
        private const val SHOW_CUSTOM_FIELDS_NUMBER = 4
        private const val SHOW_ISSUES_NUMBER = 10
        /**
         * Example: a 150-character summary becomes its first 146 characters plus "..." (149
         * characters), while a summary of exactly 146 characters is returned unchanged.
         */
        fun cutSummary(summary: String): String {
            return if (summary.length > MAX_SUMMARY_LENGTH)
                summary.substring(0, MAX_SUMMARY_LENGTH) + "..."
            else
                summary
        }

        private const val MAX_SUMMARY_LENGTH = 146
    }
}
