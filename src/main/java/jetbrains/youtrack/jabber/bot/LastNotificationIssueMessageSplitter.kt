/*
 * Picks the target issue for a chat command that names no issue, using the issue and timestamp
 * stored in XdJabberBotState by the last notification or by StateLessMessageSplitter. splitMessage
 * runs a fixed chain of checks. It returns either a localized warning or error text, or the stored
 * issue with the whole message as its command, and it counts that use in statistics.
 */
package jetbrains.youtrack.jabber.bot

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.security.issueSecurityService

import kotlin.sequences.sequenceOf

import mu.KLogging

class LastNotificationIssueMessageSplitter : MessageSplitter {

    /**
     * The checks run in order and the first that fires wins: a recent notification burst, then a
     * stale context, then no access. The command is applied only when none of them fires. Example:
     * context set at 10000 ms and now is 12000 ms, so 2000 ms have passed. If
     * issuesCameWithoutDelay is set and either minimum threshold exceeds 2000, the user gets the
     * warning with a ready-to-type command instead.
     */
    override fun splitMessage(message: String, state: XdJabberBotState): IssuesAndCommand {
        val issueWithActivationTime = state.lastNotificationIssueWithTime
        val lastNotificationIssue = issueWithActivationTime.first

        if (lastNotificationIssue != null) {
            // Expects a time to be stored whenever an issue is; a null time here throws.
            val contextIssueChangeTime = issueWithActivationTime.second!!
            val curTime = System.currentTimeMillis()
            if (state.issuesCameWithoutDelay &&
                    (curTime - contextIssueChangeTime < JabberMessageListener.MIN_TIME_TO_IGNORE_ISSUE_ID_CHANGE ||
                            curTime - contextIssueChangeTime < JabberMessageListener.MIN_TIME_AFTER_LAST_NOTIFICATION)) {
                return IssuesAndCommand(localizer.localizedMsg("LastNotificationIssueMessageSplitter.Warning_Are_you_sure_{0}_is_the_issue_ID_you_wanted_to_modify",
                        lastNotificationIssue.idReadable) + "<br/>  " +
                        localizer.localizedMsg("LastNotificationIssueMessageSplitter.To_apply_command_to_issue_{0}_type_{1}",
                                lastNotificationIssue.idReadable,
                                lastNotificationIssue.idReadable + " " + message))
            } else if (curTime - contextIssueChangeTime > JabberMessageListener.MAX_TIME_AFTER_LAST_NOTIFICATION) {
                return IssuesAndCommand(getCantDetermineIssueMessage() + message + "<br/>" + JabberMessageListener.helpMessage)
            } else if (!issueSecurityService.isAccessible(lastNotificationIssue.entity)) {
                return IssuesAndCommand(localizer.localizedMsg("LastNotificationIssueMessageSplitter.You_do_not_have_permissions_to_update_this_issue"))
            }
            logger.info { "Using issue from context ${lastNotificationIssue.idReadable}" }
            statisticsService.incForUser(feature)
            return IssuesAndCommand(sequenceOf(lastNotificationIssue.entity), message)
        } else {
            return IssuesAndCommand(getCantDetermineIssueMessage() + message + "<br/>" + JabberMessageListener.helpMessage)
        }
    }

    /**
     * Incremented once per command applied to the context issue.
     */
    var feature: StatisticsFeatureDescription = StatisticsFeatureDescription("jabber", "commandWithLastIssue")

    private fun getCantDetermineIssueMessage() = localizer.localizedMsg("LastNotificationIssueMessageSplitter.Cannot_determine_issue_to_apply_the_command_to_You_can_type_issues_at_the_beginning_of_the_command_{0}",
            "<br/>XX-123 ")

    companion object : KLogging()
}
