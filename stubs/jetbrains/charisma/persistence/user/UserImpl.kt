// Stand-in for the host that loads this module.
package jetbrains.charisma.persistence.user

import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdUser

object UserImpl {
    fun all() = transientEntityStore.getAll(XdUser.entityType)
}
