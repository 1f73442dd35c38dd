package jetbrains.youtrack.jabber

import jetbrains.youtrack.api.notifications.MessageSendListener
import mu.KLogging

/**
 * Logs the outcome of a Jabber message sent by the host.
 */
open class JabberSendListenerAdapter : MessageSendListener {
    override fun ok(recipients: Array<String>) {
        logger.info { "Jabber message sent to ${recipients.joinToString()}" }
    }

    override fun error(exception: Exception) {
        logger.error(exception) { "Can't send jabber message" }
    }

    companion object : KLogging()
}
