/*
 * Keeps per-user state for a chat bot: the last issue the user was notified about, when that
 * happened, and whether notifications arrived close together. The companion returns the one state
 * linked to a user, creating it when absent, and beforeFlush rejects a second state for the same
 * user. setLastNotificationIssue records a new issue and its time, while cleanExpiredParams drops
 * the issue once it is older than a limit.
 */
package jetbrains.youtrack.jabber.bot

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.xdLink0_1
import kotlinx.dnq.link.xdLink1
import kotlinx.dnq.simple.xdBooleanProp
import kotlinx.dnq.simple.xdNullableLongProp

class XdJabberBotState(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdJabberBotState>("JabberBotState", LegacyStoreContainer) {

        @JvmStatic
        fun getState(user: Entity): XdJabberBotState {
            return XdJabberBotState(getEntityCreator(entityType, user).create(transientEntityStore))
        }

        // Finds the existing state of the user, or creates one linked to that user
        private fun getEntityCreator(entityType: String, user: Entity): DnqUtils.QueryingEntityCreator {
            val fieldName = "user"
            val parent = DnqUtils.getEntityCreator(entityType, setOf(fieldName))
            return object : DnqUtils.QueryingEntityCreator(entityType) {
                override fun query(): Iterable<Entity> {
                    // Narrows the parent's query to states whose user link points at the given
                    // user.
                    return QueryOperations.query(parent.query(), entityType, LinkEqual("user", user))
                }

                override fun created(entity: Entity) {
                    parent.created(entity)
                    // Linking the new entity to the user lets later lookups for this user find it.
                    DirectedAssociationSemantics.setToOne(entity, "user", user)
                }
            }
        }

    }

    var issue by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * Deleting the user deletes this state, while deleting the issue only empties the issue link.
     */
    var user by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    var issuesCameWithoutDelay by xdBooleanProp()
    var issueChangeTime by xdNullableLongProp()

    // Only one state per user is allowed
    override fun beforeFlush() {
        val iterable = QueryOperations.query(entityType, LinkEqual("user", user.entity))
        // The query can include this entity itself, so it is removed; anything left shares the
        // user and fails the flush.
        if (iterable.subtract(sequenceOf(entity).asIterable()).isNotEmpty()) {
            throw IllegalStateException("Property [user] must be unique in jabber bot state. (" + user.login + ")")
        }
    }

    fun cleanExpiredParams() {
        val lastNotification = lastNotificationIssueWithTime
        val nowTime = System.currentTimeMillis()
        if (lastNotification.first != null &&
                nowTime - lastNotification.second!! > JabberMessageListener.MAX_TIME_AFTER_LAST_NOTIFICATION) {
            issue = null
            // Zero rather than null: on the next change the gap is measured from zero, giving a
            // very large gap, so issuesCameWithoutDelay becomes false.
            issueChangeTime = 0L
        }
    }

    val lastNotificationIssueWithTime: Pair<XdIssue?, Long?>
        get() = Pair(issue, issueChangeTime)

    fun setLastNotificationIssue(newIssue: XdIssue) {
        val nowTime = System.currentTimeMillis()
        // A repeat of the same issue changes nothing, not even the stored time.
        if (!EntityOperations.equals(newIssue.entity, issue?.entity)) {
            val lastIssueChangeTime = this.issueChangeTime

            issue = newIssue
            issueChangeTime = nowTime

            // Example: previous time 1000, now 1500, gap 500; true only if 500 is under the
            // interval. A null previous time gives false.
            issuesCameWithoutDelay = (lastIssueChangeTime != null &&
                    nowTime - lastIssueChangeTime < JabberMessageListener.MAX_NEAR_NOTIFICATION_INTERVAL)
        }
    }

}
