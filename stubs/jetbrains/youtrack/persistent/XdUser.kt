// Stand-in for the host that loads this module: its users, projects and issues.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.xdLink1
import kotlinx.dnq.simple.XdProperty
import kotlinx.dnq.simple.xdBooleanProp
import kotlinx.dnq.simple.xdStringProp

open class XdBaseUser(entity: Entity) : XdEntity(entity) {
    var jabber by xdStringProp()
}

class XdUser(entity: Entity) : XdBaseUser(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", LegacyStoreContainer)

    var login by xdStringProp()
    var banned by xdBooleanProp()
    var permissions by XdProperty<Set<Permission>>(emptySet())

    /** The Jabber account that a sender's bare JID is matched against. */
    val jabberAccountName: String? get() = jabber
}

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", LegacyStoreContainer)

    var shortName by XdProperty("")
    /** Its ProjectCustomField entities, in their sorted order. */
    var fields by XdProperty<List<Entity>>(emptyList())
    /** The users who may see the project; null lets every user see it. */
    var visibleTo by XdProperty<Set<Entity>?>(null)

    fun admits(user: Entity) = visibleTo?.contains(user) ?: true
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue", LegacyStoreContainer)

    var idReadable by XdProperty("")
    var summary by xdStringProp()
    var description by xdStringProp()
    var project by xdLink1(XdProject)

    /** The text that search and the text index read. */
    val text get() = "$summary ${description.orEmpty()}"
}
