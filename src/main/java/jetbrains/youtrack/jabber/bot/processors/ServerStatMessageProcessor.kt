/*
 * Answers the "/stat" command with JVM memory figures and a few server counters, sent back through
 * the message listener. internalProcess first checks that the current user holds ADMIN_READ_APP.
 * Users without it get a refusal, and the statistics counter is not touched for them. For
 * permitted users it increments the feature counter and then sends one message built from labelled
 * lines joined by "<br/>".
 */
package jetbrains.youtrack.jabber.bot.processors

import java.util.Locale

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.maintenance.MaintenanceUtil
import jetbrains.charisma.maintenance.telemetry.sessionManager
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.persistent.textIndexManager
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.jabber.bot.JabberMessageListener

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
class ServerStatMessageProcessor : HardcodedMessageProcessor() {

    override val ordinal = 2

    @Autowired
    lateinit var messageListener: JabberMessageListener

    var feature = StatisticsFeatureDescription("jabber", "statRequest")

    /**
     * The locale is ignored, so "/stat" is the only command string in every language.
     */
    override fun getPossibleMessagesInLocale(locale: Locale) =
            setOf("/stat")

    override fun internalProcess(message: String) {
        val user: Entity = currentUser.get()
        // Returning here skips statisticsService.incForUser, so refused requests are never
        // counted.
        if (!security.hasPermission(user, Permission.ADMIN_READ_APP)) {
            messageListener.sendMessageToUser(localizer.localizedMsg("ServerStatMessageProcessor.You_don_t_have_permissions_to_view_server_statistics"))
            return
        }

        statisticsService.incForUser(feature)
        // "Available" is maxMemory, the heap ceiling, and "Allocated" is totalMemory. "Used" is
        // totalMemory minus freeMemory: for example, 512 MB allocated with 200 MB free reports 312
        // MB. The remaining lines are the session manager's user count, the text index store size
        // formatted as disk space, and the entity store's pending async jobs.
        messageListener.sendMessageToUser(
                localizer.localizedMsg("ServerStatMessageProcessor.Available_memory") +
                        MaintenanceUtil.formatMemorySize(Runtime.getRuntime().maxMemory()) + "<br/>" +
                        localizer.localizedMsg("ServerStatMessageProcessor.<br/>Allocated_memory") +
                        MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory()) + "<br/>" +
                        localizer.localizedMsg("ServerStatMessageProcessor.<br/>Used_memory") +
                        MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + "<br/>" +
                        localizer.localizedMsg("ServerStatMessageProcessor.<br/>Online_users") +
                        sessionManager.usersCount + "<br/>" +
                        localizer.localizedMsg("ServerStatMessageProcessor.<br/>Text_index_size") +
                        MaintenanceUtil.formatDiskSpace(textIndexManager.storeSize) + "<br/>" +
                        localizer.localizedMsg("ServerStatMessageProcessor.<br/>Pending_asynchronous_jobs") +
                        persistentEntityStore.asyncProcessor.pendingJobs()
        )
    }
}
