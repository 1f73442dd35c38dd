// Stand-in for the host that loads this module: its issue fields and background jobs.
package jetbrains.charisma.persistence.customfields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.gaprest.persistentEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.simple.XdProperty
import java.util.concurrent.ConcurrentHashMap

/** A field with its values; an issue keeps the value of a field in its property of the field's name. */
class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", LegacyStoreContainer)

    var name by XdProperty("")
    var values by XdProperty<List<String>>(emptyList())
    /** The values that mark an issue resolved. */
    var resolvedValues by XdProperty<Set<String>>(emptySet())

    fun findValue(text: String) = values.firstOrNull { it.equals(text, true) }
}

fun fieldPrototypes() = XdCustomFieldPrototype.all()

fun findField(name: String) = fieldPrototypes().firstOrNull { it.name.equals(name, true) }

fun findFieldOfValue(value: String) = fieldPrototypes().firstOrNull { it.findValue(value) != null }

/** The field names and values that start with the prefix. */
fun suggestFields(prefix: String): List<Suggestion> = fieldPrototypes().let { fields ->
    fields.filter { it.name.startsWith(prefix, true) }.map { Suggestion(it.name, "field") } +
            fields.flatMap { field -> field.values.filter { it.startsWith(prefix, true) }.map { Suggestion(it, field.name) } }
}

open class AbstractCustomFieldPrototypeImpl {
    fun getNamePresentation(prototype: Entity) = XdCustomFieldPrototype(prototype).name
}

class ProjectCustomFieldImpl {
    fun getValuePresentation(issue: Entity, field: Entity) =
            issue.getProperty(XdCustomFieldPrototype(field.getLink("prototype")!!).name) as String? ?: ""
}

object userActionJobContainer {
    private val queued = ConcurrentHashMap.newKeySet<String>()

    /** Runs the job on the host's background thread, unless a job of that name is queued already. */
    fun getOrCreateJob(job: Runnable, name: String) {
        if (queued.add(name)) {
            persistentEntityStore.asyncProcessor.executor.execute {
                queued.remove(name)
                job.run()
            }
        }
    }
}
