// Stand-in for the host that loads this module: access to the store and find-or-create.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.TransientEntityStore
import jetbrains.youtrack.gaprest.transientEntityStore

object DnqUtils {
    fun getTransientStore() = transientEntityStore

    fun getCurrentTransientSession() = transientEntityStore

    fun getEntityCreator(entityType: String, uniqueFields: Set<String>) = QueryingEntityCreator(entityType)

    /** Gives the first entity of query(), else a new entity of the type handed to created(). */
    open class QueryingEntityCreator(private val entityType: String) {
        open fun query(): Iterable<Entity> = transientEntityStore.getAll(entityType)

        open fun created(entity: Entity) {}

        fun create(store: TransientEntityStore): Entity =
                query().firstOrNull() ?: store.newEntity(entityType).also { created(it) }
    }
}
