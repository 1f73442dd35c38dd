// Stand-in for the host that loads this module.
package jetbrains.charisma.smartui.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext

class Context : IContext {
    var selectedIssues: Iterable<Entity> = emptyList()
}
