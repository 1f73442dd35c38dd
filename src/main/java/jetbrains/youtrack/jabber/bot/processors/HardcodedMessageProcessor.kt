/*
 * Base for processors that match a whole message exactly against a fixed set of commands per
 * locale. The sets are built once, at construction, and tryProcess checks the set for the
 * application locale.
 */
package jetbrains.youtrack.jabber.bot.processors

import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.youtrack.api.l10n.localizer
import java.util.Locale

abstract class HardcodedMessageProcessor : IMessageProcessor {
    private val possibleMessages = HashMap<Locale, Set<String>>()

    override fun tryProcess(message: String): Boolean {
        // This !! throws if the application locale is not among the localizer's supported locales.
        if (possibleMessages[ApplicationMetaDataImpl.getLocale()]!!.contains(message)) {
            internalProcess(message)
            return true
        }
        return false
    }

    protected abstract fun internalProcess(message: String)

    abstract fun getPossibleMessagesInLocale(locale: Locale): Set<String>

    /**
     * This runs while the superclass is being built, before subclass fields exist, so
     * getPossibleMessagesInLocale must not read subclass state.
     */
    init {
        for (locale in localizer.supportedLocales.map { it.locale }) {
            possibleMessages.put(locale, getPossibleMessagesInLocale(locale))
        }
    }
}
