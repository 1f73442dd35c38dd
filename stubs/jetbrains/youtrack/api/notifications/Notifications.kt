// Stand-in for the host that loads this module: the interfaces through which it uses the module.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes

interface YoutrackJabberService {
    fun connect()
    fun send(account: String?, message: String)
}

interface JabberConnectionConfigurator {
    fun create(): YoutrackJabberService
    fun configure(service: YoutrackJabberService, async: Boolean)
    fun disconnect(service: YoutrackJabberService)
}

interface JabberMessageSendListener {
    fun onMessageSent(user: Entity, issue: Entity?)
}

interface MessageSendListener {
    fun ok(recipients: Array<String>)
    fun error(exception: Exception)
}

interface JabberSendListenerFactory {
    fun createContainerAwareListener(onSuccess: _FunctionTypes._void_P1_E0<in Array<String>>?, onError: _FunctionTypes._void_P1_E0<in Exception>?): MessageSendListener
}
