// Stand-in for the host that loads this module: query nodes over raw entities.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

fun interface NodeBase {
    fun matches(entity: Entity): Boolean
}

class LinkEqual(private val link: String, private val target: Entity?) : NodeBase {
    override fun matches(entity: Entity) = entity.getLink(link) == target
}
