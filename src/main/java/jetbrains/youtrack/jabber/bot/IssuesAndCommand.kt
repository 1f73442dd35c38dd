/*
 * Holds a split message's result: issues with command text, or an error message and no issues.
 */
package jetbrains.youtrack.jabber.bot

import jetbrains.exodus.entitystore.Entity

class IssuesAndCommand {
    val issues: Collection<Entity>
    var command: String? = null
        private set
    var errorMessage: String? = null
        private set
    var additionalMessage: String? = null

    constructor(issues: Sequence<Entity>, command: String) {
        // Materialized once here, so the sequence is not re-evaluated on later reads.
        this.issues = issues.toList()
        this.command = command
    }

    constructor(errorMessage: String) {
        this.errorMessage = errorMessage
        this.issues = emptyList()
    }

    fun issuesIterable(): Iterable<Entity> {
        return issues
    }

    /**
     * An error result also reports isEmpty as true.
     */
    val isError: Boolean
        get() = errorMessage != null

    val isEmpty: Boolean
        get() = issues.isEmpty()
}
