// Stand-in for the host that loads this module: its start. It builds the host's Spring context, seeds the
// stand-in's data, has the module connect its bot, and sends one notification, as the host does.
package jetbrains.charisma.main

import jetbrains.charisma.persistence.customfields.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.JabberConnectionConfigurator
import jetbrains.youtrack.api.notifications.JabberMessageSendListener
import jetbrains.youtrack.api.notifications.JabberSendListenerFactory
import jetbrains.youtrack.api.notifications.YoutrackJabberService
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.core.task.TaskExecutor
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor
import java.util.concurrent.Executors
import java.util.function.Supplier

/** The Jabber domain of the seeded accounts; every account's password is [PASSWORD]. */
const val DOMAIN = "localhost"
const val PASSWORD = "secret"

/** Builds the host's context with the module's beans, seeds the data and configures the bot. */
fun startHost(): AnnotationConfigApplicationContext {
    val context = AnnotationConfigApplicationContext()
    ServiceLocator.context = context
    context.scan("jetbrains.youtrack.jabber", "jetbrains.charisma.service", "jetbrains.charisma.plugins", "jetbrains.youtrack.api.commands")
    context.registerBean("notificationsTaskExecutor", TaskExecutor::class.java, Supplier { ConcurrentTaskExecutor(Executors.newSingleThreadExecutor()) })
    context.registerBean("jabberService", YoutrackJabberService::class.java, Supplier { context.getBean(JabberConnectionConfigurator::class.java).create() })
    context.refresh()
    transientEntityStore.transactional { seed() }
    context.getBean(JabberConnectionConfigurator::class.java).configure(context.getBean("jabberService") as YoutrackJabberService, true)
    return context
}

private fun seed() {
    XdNotificationsConfig(notificationsConfig).apply {
        enableJabber = true
        jabberServer = DOMAIN
        jabberPort = 5222
        jabberServiceName = DOMAIN
        jabberLogin = "bot"
        jabberPassword = PASSWORD
        enableJabberBot = true
    }
    val admin = user("admin", Permission.ADMIN_READ_APP, Permission.DELETE_ISSUE)
    user("user")
    user("banned").banned = true
    user("twin1", account = "shared")
    user("twin2", account = "shared")
    val fields = listOf(
            field("State", listOf("Open", "Submitted", "Fixed", "Verified"), setOf("Fixed", "Verified")),
            field("Priority", listOf("Minor", "Normal", "Major", "Critical")))
    val project = project("PRJ", fields, null)
    for (n in 1..12) {
        issue(project, n, "Sample issue $n", if (n % 2 == 1) "Steps to reproduce sample issue $n" else null,
                if (n % 3 == 0) "Fixed" else "Open", listOf("Minor", "Normal", "Major", "Critical")[n % 4])
    }
    issue(project("ADM", fields, setOf(admin.entity)), 1, "Admin only issue", null, "Open", "Major")
}

private fun user(login: String, vararg permissions: Permission, account: String = login) = XdUser.new {
    this.login = login
    jabber = "$account@$DOMAIN"
    this.permissions = permissions.toSet()
}

private fun field(name: String, values: List<String>, resolvedValues: Set<String> = emptySet()) = XdCustomFieldPrototype.new {
    this.name = name
    this.values = values
    this.resolvedValues = resolvedValues
}

private fun project(shortName: String, fields: List<XdCustomFieldPrototype>, visibleTo: Set<Entity>?) = XdProject.new {
    this.shortName = shortName
    this.fields = fields.map { prototype -> transientEntityStore.newEntity("ProjectCustomField").also { it.setLink("prototype", prototype.entity) } }
    this.visibleTo = visibleTo
}

private fun issue(project: XdProject, number: Int, summary: String, description: String?, state: String, priority: String) = XdIssue.new {
    this.project = project
    idReadable = "${project.shortName}-$number"
    this.summary = summary
    this.description = description
    entity.setProperty("State", state)
    entity.setProperty("Priority", priority)
}

/** Notifies the user about the issue through the module, then tells the bot, as the host does after it notifies. */
fun notifyUser(context: AnnotationConfigApplicationContext, login: String, issueId: String) {
    val user = XdUser.all().first { it.login == login }
    val issue = XdIssue.all().first { it.idReadable == issueId }
    val listener = (context.getBean("jabberSendListenerFactory") as JabberSendListenerFactory).createContainerAwareListener(null, null)
    try {
        (context.getBean("jabberService") as YoutrackJabberService).send(user.jabberAccountName, "$issueId ${issue.summary}: State ${issue.entity.getProperty("State")}")
        listener.ok(arrayOf(user.jabberAccountName!!))
    } catch (e: Exception) {
        listener.error(e)
    }
    transientEntityStore.transactional { (context.getBean("jabberListener") as JabberMessageSendListener).onMessageSent(user.entity, issue.entity) }
}

fun main() {
    val context = startHost()
    notifyUser(context, "user", "PRJ-1")
    Thread.currentThread().join()
}
