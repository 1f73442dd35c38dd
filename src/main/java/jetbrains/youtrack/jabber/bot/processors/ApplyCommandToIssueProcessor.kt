/*
 * Treats a chat message as a command for issues. Splitters pull issues and command text from the
 * message and the user's bot state. The command is then parsed against those issues: a parse error
 * is reported with suggestions, a valid command is run and summed up, and a blank command gets an
 * example reply. Text after the comment keyword is split off and added as a comment once the
 * command has run. Every reply goes through messageListener, and tryProcess returns true on each
 * path that returns.
 */
package jetbrains.youtrack.jabber.bot.processors

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.commands.CommandService
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.jabber.bot.EmptyIssuesAndCommandGenerator
import jetbrains.youtrack.jabber.bot.IssuesAndCommand
import jetbrains.youtrack.jabber.bot.JabberMessageListener
import jetbrains.youtrack.jabber.bot.LastNotificationIssueMessageSplitter
import jetbrains.youtrack.jabber.bot.StateLessMessageSplitter
import jetbrains.youtrack.jabber.bot.XdJabberBotState
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.isNotEmpty
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ApplyCommandToIssueProcessor : IMessageProcessor {
    /**
     * Order matters: the first splitter whose result is non-null and not empty supplies the issues
     * and command.
     */
    private val splitters =  listOf(StateLessMessageSplitter(), LastNotificationIssueMessageSplitter(), EmptyIssuesAndCommandGenerator())

    @Autowired lateinit var messageListener: JabberMessageListener
    @Autowired lateinit var commandService: CommandService

    override val ordinal: Int = 5

    companion object: KLogging()

    /**
     * Read through a getter, so the keyword is looked up in the server locale on each access.
     */
    val commentCommand
        get() = PredefinedCommandType.comment.getName(localizer.serverLocale)

    val feature = StatisticsFeatureDescription("jabber", "applyCommandRequest")

    override fun tryProcess(message: String): Boolean {
        val state = XdJabberBotState.getState(currentUser.get())
        var issuesAndCommand: IssuesAndCommand? = null
        // Each iteration overwrites issuesAndCommand, so when no splitter gives a non-empty
        // result, the value from the last splitter tried is used below.
        for (messageSplitter in splitters) {
            issuesAndCommand = messageSplitter.splitMessage(message, state)
            if (issuesAndCommand != null) {
                // An error result ends processing at once, with the error text as the reply.
                if (issuesAndCommand.isError) {
                    messageListener.sendMessageToUser(issuesAndCommand.errorMessage!!)
                    return true
                }
                if (!issuesAndCommand.isEmpty) break
            }
        }


        statisticsService.incForUser(feature)

        val context = Context().apply {
            selectedIssues = issuesAndCommand!!.issues
        }

        val additionalMessage = issuesAndCommand!!.additionalMessage

        var command = issuesAndCommand.command
        var comment: String? = null
        state.cleanExpiredParams()
        // Searching a lowercased copy finds the keyword whatever its case, while the slices below
        // come from the original, so the comment keeps its own case.
        val commandLowerCase = command!!.toLowerCase()
        val commentStartIndex = commandLowerCase.indexOf(commentCommand)
        if (commentStartIndex != -1) {
            // Everything after the keyword and one following separator character becomes the
            // comment (empty when nothing follows), and the command keeps the keyword. For example,
            // with keyword "comment", "fixed comment hi" gives index 6, so the comment is "hi" and
            // the command is "fixed comment".
            comment = command.drop(commentStartIndex + commentCommand.length + 1)
            command = command.substring(0, commentStartIndex + commentCommand.length)
        }
        // A blank command means the message named issues but gave nothing to do.
        if (command.isNotBlank()) {
            val commandList = commandService.parse(command, context)
            if (commandList.hasErrors()) {
                processCommandListWithError(commandList, command, context)
            } else if (commandList.commands.isNotEmpty()) {
                processCorrectCommandList(commandList, comment, additionalMessage, context)
            }
        } else {
            if (context.selectedIssues.asQuery(XdIssue).isNotEmpty) {
                // Lists the selected issue ids so the example reply shows a command the user could
                // actually send, such as their ids followed by the fixed state.
                val issueIds = context.selectedIssues.joinToString { it.asPersistentClass<IssueImpl>().getId(it) }
                messageListener.sendMessageToUser(localizer.localizedMsg("ApplyCommandToIssuesProcessor.Command_required_For_example_type_<br/>") +
                        "<br/>" + issueIds + " " +
                        localizer.localizedMsg("youtrack.state.fixed") +
                        " <br/> " + JabberMessageListener.helpMessage)
            } else {
                messageListener.sendMessageToUser(localizer.localizedMsg("ApplyCommandToIssuesProcessor.Command_required_For_example_type_<br/>_XX-1_fixed_<br/>") +
                        "<br/> XX-1 " +
                        localizer.localizedMsg("youtrack.state.fixed") +
                        " <br/>" + JabberMessageListener.helpMessage)
            }
        }
        return true
    }

    private fun processCommandListWithError(commandList: ICommandList, body: String, context: Context) {
        val errorCell = commandList.cells.first { it.isError }
        // When the error is an unexpected-end cell, the body is parsed again with a trailing
        // space, and the first error cell of that parse is used instead.
        val firstErrorCell = if (errorCell.javaClass.simpleName == "UnexpectedEofCell") {
            commandService.parse(body + " ", context).cells.first { it.isError }
        } else errorCell

        var suggestions = ""
        // Suggestions are first asked for at the cell's end position and capped at
        // MAX_SUGGESTIONS.
        var suggestionsList = firstErrorCell.getSuggestions(firstErrorCell.end).take(JabberMessageListener.MAX_SUGGESTIONS)
        try {
            // step back through the cell until some suggestions are found
            var currentStart = firstErrorCell.end
            // Tries positions from the end down to just after the start; for a cell spanning 3 to
            // 6, it tries 6, 5 and 4 and stops at the first non-empty list.
            while (suggestionsList.isEmpty() && currentStart > firstErrorCell.start) {
                suggestionsList = firstErrorCell.getSuggestions(currentStart).take(JabberMessageListener.MAX_SUGGESTIONS)
                currentStart--
            }
        } catch (e: Throwable) {
            // A failure here is only logged, and the reply uses whatever suggestions were found
            // before it.
            logger.warn(e) { "Problems generating suggestions for jabber bot" }
        }
        suggestionsList.forEach {
            suggestions += it.option + " (" + it.description + ")<br/>"
        }

        // The reply is the error cell's text, then any suggestions, then a pointer to help whose
        // wording depends on whether suggestions were shown.
        messageListener.sendMessageToUser(
                firstErrorCell.text +
                        (if (!suggestions.isBlank()) localizer.localizedMsg("ApplyCommandToIssuesProcessor._Possible_options_<br/>") + "<br/> " + suggestions else "") +
                        "<br/>" +
                        (if (suggestions.isBlank()) localizer.localizedMsg("ApplyCommandToIssuesProcessor.You_can_type_help_or_to_view_help") else localizer.localizedMsg("ApplyCommandToIssuesProcessor.Or_you_can_type_help_or_to_view_help"))
        )
    }

    private fun processCorrectCommandList(commandList: ICommandList, comment: String?, additionalMessage: String?, context: Context) {
        // Ids are taken before execution so the success reply can still name issues that the
        // command changes or deletes.
        val issueIds = context.selectedIssues.map { it.asPersistentClass<IssueImpl>().getId(it) }
        try {
            commandList.execute()
        } catch (e: LogicException) {
            // LogicException text is shown to the user as is; any other failure is logged and
            // replaced by a generic message.
            messageListener.sendMessageToUser(e.message!!)
            return
        } catch (e: Throwable) {
            logger.error(e) { "Problems applying command" }
            messageListener.sendMessageToUser(localizer.localizedMsg("ApplyCommandToIssuesProcessor.Cannot_apply_your_command_because_of_exception_<br/>") + "<br/>" + JabberMessageListener.helpMessage)
            return
        }

        // Comments are skipped when the command deletes issues. An empty comment string, from a
        // keyword with nothing after it, is non-null and is still added.
        if (comment != null && !commandList.hasDeleteIssueCommand()) {
            context.selectedIssues.forEach {
                it.asPersistentClass<IssueImpl>().addComment(comment, it)
            }
        }

        // Flushes the session so the command's and comments' changes are saved before success is
        // reported.
        DnqUtils.getCurrentTransientSession().flush()
        var commandsResultDescriptor = ""
        getValidCommands(commandList).forEach {
            commandsResultDescriptor += messageListener.commandToString(it) + " <br/>"
        }

        val successMessageStart = if (issueIds.size > 1) localizer.localizedMsg("ApplyCommandToIssuesProcessor.Command_successfully_applied_to_issues") else localizer.localizedMsg("ApplyCommandToIssuesProcessor.Command_successfully_applied_to_issue")
        // The reply is the singular or plural heading, the comma-joined ids, one line per reported
        // command, and the splitter's extra message if it is not blank.
        messageListener.sendMessageToUser("$successMessageStart${issueIds.joinToString()}$commandsResultDescriptor ${if (additionalMessage.isNullOrBlank()) "" else "<br/>$additionalMessage"}")
    }

    private fun getValidCommands(commandList: ICommandList): Iterable<ICommand> {
        // Keeps commands that have an executor, plus error commands, for the result description.
        return commandList.commands.filter { it.commandExecutor != null || it.isError }
    }
}
