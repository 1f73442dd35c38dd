// Stand-in for the host that loads this module: projects and the notification settings.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.simple.XdProperty
import kotlinx.dnq.simple.xdBooleanProp
import kotlinx.dnq.simple.xdIntProp
import kotlinx.dnq.simple.xdStringProp
import java.security.KeyStore

class ProjectImpl {
    fun getSortedFields(project: Entity) = XdProject(project).fields
}

class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    var enableJabber by xdBooleanProp()
    var jabberServer by xdStringProp()
    var jabberPort by xdIntProp()
    var jabberServiceName by xdStringProp()
    var jabberLogin by xdStringProp()
    var jabberPassword by xdStringProp()
    var jabberLegacySSL by xdBooleanProp()
    var jabberSslKey by XdProperty<KeyStore?>(null)
    var enableJabberBot by xdBooleanProp()
}
