// Stand-in for the host that loads this module.
package jetbrains.mps.webr.runtime.templateComponent

class LogicException(message: String) : RuntimeException(message)
