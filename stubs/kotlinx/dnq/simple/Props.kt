// Stand-in for the host that loads this module: property delegates of Xd classes.
package kotlinx.dnq.simple

import kotlinx.dnq.XdEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class XdProperty<T>(private val default: T) : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = (thisRef.entity.getProperty(property.name) ?: default) as T

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) = thisRef.entity.setProperty(property.name, value)
}

fun xdBooleanProp() = XdProperty(false)

fun xdIntProp() = XdProperty(0)

fun xdNullableLongProp() = XdProperty<Long?>(null)

fun xdStringProp() = XdProperty<String?>(null)
