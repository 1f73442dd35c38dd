// Stand-in for the host that loads this module: the bean container of each thread.
package webr.framework.controller

class BeanContainer

object WebLocalScope {
    private val local = ThreadLocal<BeanContainer>()

    fun getContainer(): BeanContainer = local.get() ?: BeanContainer().also { local.set(it) }

    fun getContainerDontCreate(): BeanContainer? = local.get()

    fun setLocalBeanContainer(container: BeanContainer) = local.set(container)

    fun removeLocalBeanContainer() = local.remove()
}
