// Stand-in for the host that loads this module.
package jetbrains.charisma.plugins

import org.springframework.stereotype.Service

interface IPlainTextUtil {
    fun toPlainText(text: String, keepLineBreaks: Boolean): String
}

@Service
class PlainTextUtil : IPlainTextUtil {
    /** Drops the markup. */
    override fun toPlainText(text: String, keepLineBreaks: Boolean) =
            (if (keepLineBreaks) text.replace("<br/>", "\n") else text).replace(Regex("<[^>]*>"), "")
}
