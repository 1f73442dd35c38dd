// Stand-in for the host that loads this module: its principals and configuration steps.
package jetbrains.charisma.main

import jetbrains.charisma.maintenance.telemetry.sessionManager
import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.YoutrackJabberService

/** Beans local to a request scope; the stand-in keeps them as singletons. */
annotation class LocalScoped

fun <T> Iterable<T>.isNotEmpty() = iterator().hasNext()

object principalManager {
    fun setTemporaryServerPrincipal(user: Entity) {
        currentUser.set(user)
        sessionManager.sessions.add(user)
    }

    fun unsetTemporaryServerPrincipal() {
        currentUser.get()?.let { sessionManager.sessions.remove(it) }
        currentUser.remove()
    }
}

object ConfigurationUtil {
    /** The service that the host's notifications are sent through. */
    var jabberSender: YoutrackJabberService? = null

    fun configureJabberSender(service: YoutrackJabberService) {
        jabberSender = service
    }
}
