/*
 * Parses issue ids typed at the start of a chat message, resolves them to issues and checks
 * access. It returns either those issues with the rest of the message as the command, or one
 * combined error text. splitIssuesIdsAndCommands does the text split with the companion regexes,
 * and splitMessage resolves the ids. When exactly one issue results, splitMessage stores it in
 * XdJabberBotState so later commands can omit it.
 */
package jetbrains.youtrack.jabber.bot

import java.util.regex.Pattern

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.security.issueSecurityService

import org.apache.commons.lang.StringUtils

class StateLessMessageSplitter : MessageSplitter {
    override fun splitMessage(message: String, state: XdJabberBotState): IssuesAndCommand {
        val issuesAndCommand: Pair<Collection<String>, String> = splitIssuesIdsAndCommands(message)
        val issueIds = issuesAndCommand.first
        val command = issuesAndCommand.second
        val issues = HashSet<Entity>()
        val unknownIssueIds = HashSet<String>()
        val issuesWithoutPermissions = HashSet<String>()

        if (!issueIds.isEmpty()) {
            for (it in issueIds) {
                val issue = IssueImpl.fromId(it)

                when {
                    issue == null -> unknownIssueIds.add(it)
                    !issueSecurityService.isAccessible(issue) -> issuesWithoutPermissions.add(it)
                    else -> issues.add(issue)
                }
            }
        }

        // Any unknown or inaccessible id rejects the whole message, dropping the issues that did
        // resolve. With no ids at all, the result has no issues and the full message as the
        // command.
        return if (unknownIssueIds.isEmpty() && issuesWithoutPermissions.isEmpty()) {
            val result = IssuesAndCommand(issues.asSequence(), command)
            // Exactly one issue becomes the context issue. Clearing issuesCameWithoutDelay keeps
            // LastNotificationIssueMessageSplitter from warning on the next command that names no
            // issue.
            if (QueryOperations.count(issues) == 1) {
                val xdIssue = XdIssue(issues.first())
                state.setLastNotificationIssue(xdIssue)
                state.issuesCameWithoutDelay = false
                result.additionalMessage = getIssueSavedToContextMessage(xdIssue.idReadable)
            }

            result
        } else {
            var errorMessage = localizer.localizedMsg("StateLessMessageSplitter.Error") + "<br/>"

            if (!unknownIssueIds.isEmpty()) {
                errorMessage += when {
                    unknownIssueIds.size == 1 ->
                        localizer.localizedMsg("StateLessMessageSplitter.Issue_{issue_id}_is_unknown",
                                unknownIssueIds.first())

                    else ->
                        localizer.localizedMsg("StateLessMessageSplitter.Issues_{list_of_ids}_are_unknown",
                                unknownIssueIds.joinToString())
                }
                errorMessage += "<br/>"
            }

            if (!issuesWithoutPermissions.isEmpty()) {
                errorMessage += when {
                    issuesWithoutPermissions.size == 1 ->
                        localizer.localizedMsg("StateLessMessageSplitter.You_don_t_have_permissions_to_update_issue_{issue_id}",
                                issuesWithoutPermissions.first())

                    else ->
                        localizer.localizedMsg("StateLessMessageSplitter.You_don_t_have_permissions_to_update_issues_{list_of_ids}",
                                issuesWithoutPermissions.joinToString())
                }
                errorMessage += "<br/>"
            }

            errorMessage += JabberMessageListener.helpMessage

            IssuesAndCommand(errorMessage)
        }
    }

    fun splitIssuesIdsAndCommands(message: String): Pair<Collection<String>, String> {
        // The padding gives the first id a leading separator and lets a message made only of ids
        // end in one. Example: 'XX-1, YY-2 fixed' matches ' XX-1, YY-2 ', so the ids are XX-1 and
        // YY-2 and the command is 'fixed'.
        val messageWithSpaces = " $message "

        val matcher = ISSUE_LIST_PATTERN.matcher(messageWithSpaces)

        return if (matcher.find()) {
            // Issue ids at the start of the message
            val issues = matcher.group()
            // Cut it from the whole message including possible delimiters
            val commands = messageWithSpaces.substring(issues.length).trim()

            // If after we have single Issues or we found just single issue separated by delimiters - we decide
            // that this issue is part of command and not message separator so we just ignore it
            // XX-123 ~ some command
            // XX-123 XX-321
            return if (SINGLE_ISSUE_PATTERN.matcher(commands.trim { it <= ' ' }).find())
                // Example: in 'XX-1 XX-2.' the list cannot take XX-2, because '.' is no separator.
                // The remainder 'XX-2.' then starts with an id, so the whole message stays the
                // command.
                Pair(emptyList(), message)
            else
                Pair(StringUtils.split(issues, SEPARATOR).toList(), commands)

        } else {
            Pair(emptyList(), message)
        }
    }

    companion object {
        private val SEPARATOR = " ,"
        /**
         * The trailing character class also accepts a literal dollar sign, since the escaped
         * dollar is not a string template.
         */
        var ISSUE_LIST_REGEXP = "^([" + SEPARATOR + "]+" +
                "[a-zA-Z0-9_]+\\-\\d+" +
                ")+[\$$SEPARATOR]+"

        private val ISSUE_LIST_PATTERN = Pattern.compile(ISSUE_LIST_REGEXP)
        private val SINGLE_ISSUE_PATTERN = Pattern.compile("^[a-zA-Z0-9_]+\\-\\d+")

        fun getIssueSavedToContextMessage(issueId: String) =
            localizer.localizedMsg("StateLessMessageSplitter.You_can_omit_{issue_id}_in_the_following_commands", issueId)
    }
}
