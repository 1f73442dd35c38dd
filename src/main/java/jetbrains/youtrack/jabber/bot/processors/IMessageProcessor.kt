package jetbrains.youtrack.jabber.bot.processors

public interface IMessageProcessor {
    /**
     * Fixed per processor: 0 for the banned-user check, 1 for help.
     */
    public val ordinal: Int
    /**
     * True when the message was handled.
     */
    public fun tryProcess(message: String): Boolean
}
