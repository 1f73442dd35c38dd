/*
 * Creates a message-send listener whose success and error handlers each run the adapter's own
 * handling and then the caller's optional callback, both inside one transactionalInScope block.
 */
package jetbrains.youtrack.jabber

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.api.notifications.JabberSendListenerFactory
import jetbrains.youtrack.api.notifications.MessageSendListener
import jetbrains.youtrack.api.webr.ContainerAware
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope
import org.springframework.stereotype.Service

@Service("jabberSendListenerFactory")
class JabberSendListenerFactoryImpl : JabberSendListenerFactory {
  override fun createContainerAwareListener(onSuccess: _FunctionTypes._void_P1_E0<in Array<String>>?, onError: _FunctionTypes._void_P1_E0<in Exception>?): MessageSendListener {
    return object : JabberSendListenerAdapter(), ContainerAware {
      /**
       * Read once when createContainerAwareListener runs, so the listener keeps the container of
       * the creating scope, not of whatever thread later reports the result.
       */
      override val container: BeanContainer = WebLocalScope.getContainer()

      override fun error(exception: Exception) {
        transactionalInScope {
          super.error(exception)
          // A null onError is skipped; the callback runs only after the adapter's handling
          // returns.
          onError?.invoke(exception)
        }
      }

      override fun ok(recipients: Array<String>) {
        transactionalInScope {
          super.ok(recipients)
          onSuccess?.invoke(recipients)
        }

      }
    }
  }

}
