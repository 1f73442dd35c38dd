// Stand-in for the host that loads this module: queries over raw entities.
package jetbrains.teamsys.dnq.runtime.queries

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.youtrack.gaprest.transientEntityStore

object QueryOperations {
    fun query(source: Iterable<Entity>, entityType: String, node: NodeBase): Iterable<Entity> =
            source.filter { it.type == entityType && node.matches(it) }

    fun query(entityType: String, node: NodeBase) = query(transientEntityStore.getAll(entityType), entityType, node)

    fun count(iterable: Iterable<Entity>) = iterable.count()
}
