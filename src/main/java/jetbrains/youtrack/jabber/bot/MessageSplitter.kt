/*
 * Contract for turning a chat message and bot state into issues plus a command.
 */
package jetbrains.youtrack.jabber.bot

interface MessageSplitter {
    fun splitMessage(message: String, state: XdJabberBotState): IssuesAndCommand?
}
