// Stand-in for the host that loads this module: its current user, settings, issues and indexes.
package jetbrains.charisma.persistent

import jetbrains.charisma.persistence.customfields.suggestFields
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import mu.KLogging

/** The principal of this thread. */
val currentUser = ThreadLocal<Entity>()

/** The one settings entity. */
val notificationsConfig: Entity
    get() = DnqUtils.getEntityCreator("NotificationsConfig", emptySet()).create(transientEntityStore)

val xdNotificationsConfig get() = XdNotificationsConfig(notificationsConfig)

object security {
    fun hasPermission(user: Entity, permission: Permission) = permission in XdUser(user).permissions
}

object parser {
    /** The field names and values that start with the word before the caret. */
    fun suggest(scope: Any?, query: String, context: IContext, caret: Int, limit: Int) =
            suggestFields(query.substring(0, caret).split(Regex("[\\s#:,]")).last()).take(limit)
}

object textIndexManager {
    /** The bytes of issue text that the index holds. */
    val storeSize: Long
        get() = XdIssue.all().sumOf { it.text.length.toLong() }
}

object ApplicationMetaDataImpl {
    fun getLocale() = localizer.serverLocale
}

class IssueImpl {
    fun getId(issue: Entity) = XdIssue(issue).idReadable

    fun addComment(text: String, issue: Entity) {
        val comment = transientEntityStore.newEntity("IssueComment")
        comment.setProperty("text", text)
        comment.setLink("issue", issue)
        comment.setLink("author", currentUser.get())
        logger.info { "${XdUser(currentUser.get()).login} commented on ${getId(issue)}: $text" }
    }

    companion object : KLogging() {
        /** The issue with that id, or null when unknown. */
        @JvmStatic
        fun fromId(id: String): Entity? = XdIssue.all().firstOrNull { it.idReadable.equals(id, true) }?.entity
    }
}
