/*
 * Exposes, as a local-scoped Spring service, the list of all IMessageProcessor beans that Spring
 * injects after construction.
 */
package jetbrains.youtrack.jabber.bot

import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.jabber.bot.processors.IMessageProcessor

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service("messageProcessorsContainer")
class MessageProcessorsContainer {
    @Autowired
    lateinit var processors: List<IMessageProcessor>
}
