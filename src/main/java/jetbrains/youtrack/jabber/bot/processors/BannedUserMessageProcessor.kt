/*
 * Answers a chat message from a banned current user with a localized refusal that names the user's
 * jabber account, counts a statistics hit and returns true so the message counts as handled; for
 * any other user it returns false and does nothing.
 */
package jetbrains.youtrack.jabber.bot.processors

import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.jabber.bot.JabberMessageListener
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class BannedUserMessageProcessor : IMessageProcessor {
    @Autowired
    lateinit var messageListener: JabberMessageListener
    override val ordinal: Int = 0

    override fun tryProcess(message: String): Boolean {
        if (currentUser.get().toXd<XdUser>().banned) {
            statisticsService.incForUser(feature)
            // The jabberAccountName!! throws if a banned user has no jabber account name.
            messageListener.sendMessageToUser(getUserIsBannedMessage(XdUser(currentUser.get()).jabberAccountName!!))
            return true
        }
        return false
    }

    val feature = StatisticsFeatureDescription("jabber", "bannedUserRequest")

    companion object {
        fun getUserIsBannedMessage(userAccount: String): String = localizer.localizedMsg("BannedUserMessageProcessr.User_with_jabber_account", userAccount)
    }
}
