/*
 * Builds Jabber notification services and configures them from the stored notifications settings.
 * create() makes a new YoutrackJabberServiceImpl, gives it the "notificationsTaskExecutor" bean
 * and passes it to ConfigurationUtil.configureJabberSender. configure() copies the server,
 * credentials and SSL settings onto the service, or blanks the host and port when Jabber is off.
 * With the bot enabled, it opens a connection only for the "jabberService" bean, and only if at
 * least one unbanned user has a Jabber account. disconnect() only clears the password.
 */
package jetbrains.youtrack.jabber

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.JabberConnectionConfigurator
import jetbrains.youtrack.api.notifications.YoutrackJabberService
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.persistent.XdBaseUser
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import mu.KLogging
import org.springframework.core.task.TaskExecutor
import org.springframework.stereotype.Service

@Service
class JabberConfigurator : JabberConnectionConfigurator {

    override fun create(): YoutrackJabberService {
        val result = YoutrackJabberServiceImpl()
        result.taskExecutor = ServiceLocator.getBean("notificationsTaskExecutor") as TaskExecutor
        ConfigurationUtil.configureJabberSender(result)
        return result
    }

    override fun configure(service: YoutrackJabberService, async: Boolean) {
        val config = XdNotificationsConfig(notificationsConfig)
        // Services of any other type are left unchanged.
        if (service is YoutrackJabberServiceImpl) {
            if (config.enableJabber) {
                service.host = config.jabberServer
                val port = config.jabberPort
                // A zero or negative stored port keeps the port the service already had.
                if (port > 0) {
                    service.port = port
                }
                service.service = config.jabberServiceName
                service.userName = config.jabberLogin
                service.password = config.jabberPassword
                // Legacy SSL applies only when requested and no SSL key is stored; with a key, the
                // SSLContext built from it is used instead.
                service.legacySSLSupport = config.jabberLegacySSL && config.jabberSslKey == null
                config.jabberSslKey?.let {
                    service.sslContext = createSSLContext(it)
                }
                if (config.enableJabberBot) {
                    checkUsersAndOpenJabberConnection(service, async)
                }
            } else {
                // Disabling clears only the host and port; the login, password and SSL settings
                // stay as they were.
                service.host = ""
                service.port = 0
            }
        }
    }

    private fun checkUsersAndOpenJabberConnection(service: YoutrackJabberService, configAsync: Boolean) {
        // The check is against the bean looked up by name, so other configured instances are never
        // connected here.
        if (service == localJabberService) {
            // The query finds out whether any user has a non-null jabber value and is not banned;
            // without one, no connection is opened.
            val hasUserWithJabber = UserImpl.all().asQuery(XdUser)
                    .query((XdBaseUser::jabber ne null) and (XdUser::banned ne true))
                    .isNotEmpty
            if (hasUserWithJabber) {
                try {
                    logger.info { "Opening connection to jabber" }
                    // In async mode the connect runs inside a user action job, so the catch below
                    // covers only the scheduling call and the synchronous connect.
                    if (configAsync) {
                        userActionJobContainer.getOrCreateJob(object : Runnable {
                            override fun run() {
                                logger.info("Acquiring connection to jabber async way")
                                localJabberService.connect()
                            }
                        }, "Acquiring connection to jabber.")
                    } else {
                        localJabberService.connect()
                    }
                } catch (e: Throwable) {
                    logger.error(e) { "Can't connect to jabber" }
                }
            }
        }
    }

    override fun disconnect(service: YoutrackJabberService) {
        if (service is YoutrackJabberServiceImpl) {
            service.password = null
        } else {
            logger.warn { "Can't disconnect jabber service $service" }
        }
    }

    /**
     * The bean is looked up again on every access.
     */
    private val localJabberService: YoutrackJabberServiceImpl
        get() = ServiceLocator.getBean("jabberService") as YoutrackJabberServiceImpl

    companion object : KLogging()
}
