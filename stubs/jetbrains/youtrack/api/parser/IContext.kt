// Stand-in for the host that loads this module.
package jetbrains.youtrack.api.parser

interface IContext

class Suggestion(val option: String, val description: String)
