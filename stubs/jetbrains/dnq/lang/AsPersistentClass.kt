// Stand-in for the host that loads this module: the host's class object for an entity's type.
package jetbrains.dnq.lang

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.ProjectImpl

private val persistentClasses = mapOf("Issue" to IssueImpl(), "Project" to ProjectImpl(),
        "ProjectCustomField" to ProjectCustomFieldImpl(), "CustomFieldPrototype" to AbstractCustomFieldPrototypeImpl())

@Suppress("UNCHECKED_CAST")
fun <T> Entity.asPersistentClass(): T = persistentClasses.getValue(type) as T
