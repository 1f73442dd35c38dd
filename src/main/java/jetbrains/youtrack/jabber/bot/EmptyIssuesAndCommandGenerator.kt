/*
 * Splits nothing: every message yields no issues and an empty command.
 */
package jetbrains.youtrack.jabber.bot

import jetbrains.exodus.entitystore.Entity

class EmptyIssuesAndCommandGenerator: MessageSplitter {
    override fun splitMessage(message: String, state: XdJabberBotState): IssuesAndCommand {
        return IssuesAndCommand(sequenceOf<Entity>(), "")
    }
}
