// Stand-in for the host that loads this module.
package jetbrains.youtrack.persistent.security

import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue

object issueSecurityService {
    /** The issue's project admits the current user. */
    fun isAccessible(issue: Entity) = XdIssue(issue).project.admits(currentUser.get())
}
