// Stand-in for the host that loads this module: queries of Xd classes, tested on the wrapped entities.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlin.reflect.KProperty1

class XdQuery<T : XdEntity>(val entityType: XdNaturalEntityType<T>, val entities: Iterable<Entity>)

fun interface XdQueryNode {
    fun matches(xd: XdEntity): Boolean
}

@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T) = XdQueryNode { get(it as R) == value }

@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T> KProperty1<R, T>.ne(value: T) = XdQueryNode { get(it as R) != value }

infix fun XdQueryNode.and(other: XdQueryNode) = XdQueryNode { matches(it) && other.matches(it) }

fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdNaturalEntityType<T>) = XdQuery(entityType, this)

/**
 * Filtered into a list at once, so later store changes stay unseen; Xodus-DNQ queries are lazy,
 * reading the store when iterated.
 */
fun <T : XdEntity> XdNaturalEntityType<T>.query(node: XdQueryNode) =
        storeContainer.store.getAll(entityType).asQuery(this).query(node)

fun <T : XdEntity> XdQuery<T>.query(node: XdQueryNode) = XdQuery(entityType, entities.filter { node.matches(entityType.wrap(it)) })

fun <T : XdEntity> XdQuery<T>.take(n: Int) = XdQuery(entityType, entities.take(n))

fun <T : XdEntity> XdQuery<T>.first(): T = entityType.wrap(entities.first())

fun XdQuery<*>.size() = entities.count()

val XdQuery<*>.isEmpty get() = entities.none()

val XdQuery<*>.isNotEmpty get() = entities.any()
