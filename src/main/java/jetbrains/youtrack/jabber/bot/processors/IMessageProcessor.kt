/*
 * Contract for chat message handlers: tryProcess returns true when it handled the message.
 */
package jetbrains.youtrack.jabber.bot.processors

interface IMessageProcessor {
    val ordinal: Int
    fun tryProcess(message: String): Boolean
}
