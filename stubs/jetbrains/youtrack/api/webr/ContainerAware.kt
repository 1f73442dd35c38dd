// Stand-in for the host that loads this module.
package jetbrains.youtrack.api.webr

import jetbrains.youtrack.gaprest.transientEntityStore
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

interface ContainerAware {
    val container: BeanContainer

    /** Runs the block with this container set, inside a transaction, then restores the thread's own. */
    fun transactionalInScope(block: () -> Unit) {
        val own = WebLocalScope.getContainerDontCreate()
        WebLocalScope.setLocalBeanContainer(container)
        try {
            transientEntityStore.transactional(block)
        } finally {
            if (own != null) WebLocalScope.setLocalBeanContainer(own) else WebLocalScope.removeLocalBeanContainer()
        }
    }
}
