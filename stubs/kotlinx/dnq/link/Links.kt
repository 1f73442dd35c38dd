// Stand-in for the host that loads this module: link delegates of Xd classes.
package kotlinx.dnq.link

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The store reads a link to a deleted entity as cleared. */
enum class OnDeletePolicy { CLEAR, CASCADE }

class XdLink<T : XdEntity?>(private val targetType: XdNaturalEntityType<*>) : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.getLink(property.name)?.let { targetType.wrap(it) } as T

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) = thisRef.entity.setLink(property.name, value?.entity)
}

fun <T : XdEntity> xdLink0_1(targetType: XdNaturalEntityType<T>, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) = XdLink<T?>(targetType)

fun <T : XdEntity> xdLink1(targetType: XdNaturalEntityType<T>, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) = XdLink<T>(targetType)
