// Stand-in for the host that loads this module: an entity of the in-memory store.
package jetbrains.exodus.entitystore

import jetbrains.youtrack.gaprest.transientEntityStore
import java.util.Collections

class Entity(val type: String) {
    private val properties = Collections.synchronizedMap(HashMap<String, Any?>())
    private val links = Collections.synchronizedMap(HashMap<String, Entity?>())
    @Volatile var deleted = false

    fun getProperty(name: String): Any? = properties[name]

    fun setProperty(name: String, value: Any?) {
        properties[name] = value
        transientEntityStore.changed(this)
    }

    /** A link to a deleted entity reads as cleared. */
    fun getLink(name: String): Entity? = links[name]?.takeUnless { it.deleted }

    fun setLink(name: String, target: Entity?) {
        links[name] = target
        transientEntityStore.changed(this)
    }
}
