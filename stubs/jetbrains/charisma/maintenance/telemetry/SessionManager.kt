// Stand-in for the host that loads this module: the users with a session open now.
package jetbrains.charisma.maintenance.telemetry

import jetbrains.exodus.entitystore.Entity
import java.util.concurrent.ConcurrentHashMap

object sessionManager {
    val sessions: MutableSet<Entity> = ConcurrentHashMap.newKeySet()

    val usersCount get() = sessions.size
}
