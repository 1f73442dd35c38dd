// Stand-in for the host that loads this module: its texts, English only, from the module's bundle and the host's.
package jetbrains.youtrack.api.l10n

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

class SupportedLocale(val locale: Locale)

object localizer {
    val serverLocale: Locale = Locale.ENGLISH
    val supportedLocales = listOf(SupportedLocale(serverLocale))
    private val bundleNames = listOf("jetbrains/youtrack/jabber/messages", "host-messages")

    fun getMsgInLocale(key: String, locale: Locale): String =
            bundleNames.map { ResourceBundle.getBundle(it, locale) }.first { it.containsKey(key) }.getString(key)

    fun localizedMsg(key: String, vararg args: Any?): String = MessageFormat(getMsgInLocale(key, serverLocale), serverLocale).format(args)
}
