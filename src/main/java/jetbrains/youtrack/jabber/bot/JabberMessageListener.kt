/*
 * Handles chat messages that reach the bot and records which issue a user was last notified about.
 * An incoming message has the resource part stripped from its sender, and is then rejected if it
 * comes from the system account itself, or answered with a notice if the bot is disabled.
 * Otherwise the sender must match exactly one user by chat account. The message is then run
 * through the ordered processors while that user is the temporary principal. The chat service and
 * the processor list are looked up from the ServiceLocator on every access rather than held in
 * fields.
 */
package jetbrains.youtrack.jabber.bot

import java.util.concurrent.TimeUnit

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.plugins.IPlainTextUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.JabberMessageSendListener
import jetbrains.youtrack.api.notifications.YoutrackJabberService
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.jabber.bot.processors.IMessageProcessor
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.take
import kotlinx.dnq.toXd

import mu.KLogging

import org.jivesoftware.smack.packet.Message
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("jabberListener")
class JabberMessageListener : JabberMessageSendListener {
    companion object : KLogging() {
        val MAX_NEAR_NOTIFICATION_INTERVAL: Long = TimeUnit.SECONDS.toMillis(1)
        val MAX_TIME_AFTER_LAST_NOTIFICATION: Long = TimeUnit.MINUTES.toMillis(5)
        val MIN_TIME_AFTER_LAST_NOTIFICATION: Long = TimeUnit.SECONDS.toMillis(1)
        //after this time period issue id change event will be ignored
        val MIN_TIME_TO_IGNORE_ISSUE_ID_CHANGE: Long = TimeUnit.SECONDS.toMillis(10)
        val MAX_SUGGESTIONS = 10
        /**
         * Built by a getter, so the localized text is rebuilt on every read.
         */
        val helpMessage: String
            get() = localizer.localizedMsg("JabberMessageListener.To_view_help_type", "/${localizer.localizedMsg("jetbrains.youtrack.jabberbot.help")}", "/?")
    }

    @Autowired
    lateinit var plainTextUtil: IPlainTextUtil

    /**
     * Only records state when the bot is enabled; a null issue leaves the user's last notification
     * issue unchanged.
     */
    override fun onMessageSent(user: Entity, issue: Entity?) {
        if (xdNotificationsConfig.enableJabberBot && issue != null) {
            XdJabberBotState.getState(user).setLastNotificationIssue(issue.toXd())
        }
    }

    fun onMessageReceived(message: Message) {
        try {
            // Removes everything from the first slash on, e.g. "alice@host/Laptop" becomes
            // "alice@host", so different clients of one account resolve to the same user.
            val regex = Regex("/.*")
            val userJabberAccount = regex.replaceFirst(message.from, "")
            logger.info { "Received jabber message from $userJabberAccount.\n Content: ${message.body},\n Content-len : ${message.body?.length}" }

            val xdNotificationsConfig = XdNotificationsConfig(notificationsConfig)
            val systemJabberAccount = xdNotificationsConfig.jabberLogin
            val jabberServiceName = xdNotificationsConfig.jabberServiceName

            // Case-insensitive match against both the bare login and login@service, e.g. login
            // "bot" with service "host" also rejects "BOT@host"; the bot never processes or
            // answers messages from its own account.
            if (userJabberAccount.equals(systemJabberAccount, true)
                    || !jabberServiceName.isNullOrBlank() && userJabberAccount.equals("$systemJabberAccount@${xdNotificationsConfig.jabberServiceName}", true)) {
                logger.error { "User has same jabber account with system jabber account: $userJabberAccount. System jabber account: $systemJabberAccount, service $jabberServiceName. Aborting..." }
                return
            }

            if (!xdNotificationsConfig.enableJabberBot) {
                jabberService.send(userJabberAccount, localizer.localizedMsg("JabberMessageListener.Jabber_Bot_is_disabled_If_you_want_to_use_it_go_to_settings_and_check_Enable_Jabber_Bot_Alternatively_ask_your_administrator_to_do_it_if_you_don_t_have_the_required_permissions"))
                return
            }

            // Fetching at most two rows is enough to tell none, exactly one and ambiguous apart
            // without loading every match.
            val usersWithDesiredJabberAccount = XdUser.query(XdUser::jabberAccountName eq userJabberAccount).take(2)
            if (usersWithDesiredJabberAccount.isEmpty) {
                jabberService.send(userJabberAccount, localizer.localizedMsg("JabberMessageListener.Cannot_apply_command_Cannot_find_user_with_that_jabber_account", userJabberAccount))
                return
            } else if (usersWithDesiredJabberAccount.size() >= 2) {
                jabberService.send(userJabberAccount, "${localizer.localizedMsg("JabberMessageListener.Cannot_apply_command_We_found_more_than_one_user_with_the_same_jabber_ID", userJabberAccount)}<br/>${localizer.localizedMsg("JabberMessageListener.")}")
                return
            } else {
                val user = usersWithDesiredJabberAccount.first().entity

                try {
                    // Processors and sendMessageToUser read the current user, so they act as the
                    // sender; the finally block clears the principal even when processing throws.
                    principalManager.setTemporaryServerPrincipal(user)
                    processMessage(message.body)
                } finally {
                    principalManager.unsetTemporaryServerPrincipal()
                }
            }
        } catch (ex: Throwable) {
            // Any failure, including from sending replies, is only logged here and never reaches
            // the caller.
            logger.error(ex) { "Problems with message send" }
        }
    }

    private fun processMessage(message: String?) {
        // Strips spaces and control characters (all chars up to ' ') from both ends; a null body
        // ends processing silently.
        val trimmedMessage = message?.trim { it <= ' ' } ?: return

        // the first processor (by ordinal) that accepts the message handles it
        processors
                .sortedBy { it.ordinal }
                .firstOrNull { processor ->
                    try {
                        // firstOrNull stops at the first processor returning true, so later
                        // processors never see the message; the result is discarded, and if none
                        // accepts, nothing is sent back.
                        processor.tryProcess(trimmedMessage)
                    } catch (e: Throwable) {
                        // A throwing processor counts as not handling the message: the user is
                        // told, the error logged, and the next processor is tried.
                        sendMessageToUser(localizer.localizedMsg("JabberMessageListener.Got_an_exception_processing_your_request"))
                        logger.error(e) { "Problems in jabber bot" }
                        false
                    }
                }
    }

    private val jabberService: YoutrackJabberService
        get() = ServiceLocator.getBean("jabberService") as YoutrackJabberService

    private val processors: List<IMessageProcessor>
        get() = (ServiceLocator.getBean("messageProcessorsContainer") as MessageProcessorsContainer).processors

    fun commandToString(command: ICommand): String = plainTextUtil.toPlainText(command.commandExecutor.presentation, false)

    fun sendMessageToUser(message: String) {
        // Relies on the temporary principal set in onMessageReceived; called elsewhere, it
        // messages whoever the current user is.
        val account = XdUser(currentUser.get()).jabberAccountName
        jabberService.send(account, message)
    }
}
