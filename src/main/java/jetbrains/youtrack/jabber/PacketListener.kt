/*
 * Handles incoming XMPP stanzas from Smack and passes non-blank chat messages to
 * JabberMessageListener inside a transient-store transaction. The WebLocalScope bean container is
 * captured once, when the bean is created. It is installed around each call, so message handling
 * sees the same local-scoped beans on whichever thread Smack delivers the stanza. The caller's own
 * container is restored afterwards. `filter` selects Message stanzas for registering this
 * listener.
 */
package jetbrains.youtrack.jabber

import jetbrains.charisma.main.LocalScoped
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.jabber.bot.JabberMessageListener
import mu.KLogging
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@Service
@LocalScoped
class PacketListener : StanzaListener {

    @Autowired
    lateinit var jabberMessageListener: JabberMessageListener

    private val beanContainer: BeanContainer

    init {
        // Taken from the creating thread's scope at construction time.
        beanContainer = WebLocalScope.getContainer()
    }

    override fun processStanza(packet: Stanza) {
        if (packet is Message) {
            // Null when the delivering thread has no container; the finally block then removes the
            // one installed here.
            val oldContainer = WebLocalScope.getContainerDontCreate()
            try {
                try {
                    WebLocalScope.setLocalBeanContainer(beanContainer)
                    var messageString: String? = null
                    try {
                        // If reading the body throws, the error is swallowed and messageString
                        // stays null, so the message is dropped.
                        messageString = packet.body
                    } catch (e: Throwable) {
                    }
                    // Only chat messages with visible text reach the listener; a groupchat
                    // message, or a body of "   ", is ignored.
                    if (packet.type == Message.Type.chat) {
                        if (messageString != null && messageString.isNotBlank()) {
                            DnqUtils.getTransientStore().transactional {
                                jabberMessageListener.onMessageReceived(packet)
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    // Errors are logged rather than passed back to Smack.
                    logger.error(ex) { "Can't process jabber message" }
                }
            } finally {
                // restore the bean container that was active before this call
                if (oldContainer != null) {
                    WebLocalScope.setLocalBeanContainer(oldContainer)
                } else {
                    WebLocalScope.removeLocalBeanContainer()
                }
            }
        }
    }

    /**
     * Each access builds a new AndFilter that wraps the single Message type filter.
     */
    val filter: StanzaFilter
        get() = AndFilter(StanzaTypeFilter(Message::class.java))

    companion object : KLogging()
}
