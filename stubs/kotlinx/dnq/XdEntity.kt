// Stand-in for the host that loads this module: typed wrappers of the store's entities.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.TransientEntityStore
import java.util.concurrent.ConcurrentHashMap

open class XdEntity(val entity: Entity) {
    open fun beforeFlush() {}
}

interface StoreContainer {
    val store: TransientEntityStore
}

/** The companion of an Xd class: wraps an entity of its type into that class. */
open class XdNaturalEntityType<T : XdEntity>(val entityType: String, val storeContainer: StoreContainer) {
    init {
        entityTypes[entityType] = this
    }

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T = javaClass.enclosingClass.getConstructor(Entity::class.java).newInstance(entity) as T

    fun all(): List<T> = storeContainer.store.getAll(entityType).map(::wrap)

    fun new(init: T.() -> Unit): T = wrap(storeContainer.store.newEntity(entityType)).apply(init)

    companion object {
        val entityTypes = ConcurrentHashMap<String, XdNaturalEntityType<*>>()
    }
}

inline fun <reified T : XdEntity> Entity.toXd(): T = T::class.java.getConstructor(Entity::class.java).newInstance(this)
